/*
 * Carries one named event with an id and a parameter map, filled by chained add calls after create
 * or read from JSON, and written back by toJson with the same uid, eventname and param keys.
 * add(Serializable) flattens a bean into prefixed keys, and getValue(Class) rebuilds a bean from
 * them, so the two are meant to be used as a pair.
 */
package com.torlelio.event.api;

import com.common.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.commons.beanutils.BeanUtils;

public class EventMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uid;
	private String eventName;
	/**
	 * Created on the first add, so it stays null for a message built without parameters, and then
	 * toJson writes no param key.
	 */
	private CaseInsensitiveHashMap map;
	
	public EventMessage() { 
		// The id is a random UUID with the dashes removed and upper-cased, giving 32 hex
		// characters.
		this.uid=UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getEventName() {
		return eventName;
	}
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public static EventMessage create(String eventName) {
		EventMessage msg=new EventMessage();
		msg.setEventName(eventName);
		return msg;
	} 
	public  EventMessage add(String key,Object value){
		if(map==null)map=new CaseInsensitiveHashMap();
		map.put(key, value);
		return this;
	} 
 
 	/**将一个对象转成map 
 	 * 并将新的Map中添加
 	 * 事件参数(时间：操作类){对象转成map中key=类名+点+属性名
 	 * 比如Log.method，
 	 * 后面再通过此key取值，如果是对象就会自动的
 	 * new ，并通过BeanUtils.setProperty(obj, key, map.get(key))
 	 * 将对象的属性进行赋值 */
 	public EventMessage add(Serializable object)
 	{
 		if(map==null)map=new CaseInsensitiveHashMap();
 		try {
 			// BeanUtils.describe lists every readable property, including class from getClass.
 			// Example: a Log bean whose method property is save yields the key log.method with
 			// value save.
 			Map map=BeanUtils.describe(object);
 			if(map==null)
 		 		return this;  
 			Iterator iterator = map.entrySet().iterator();
 			Entry temp = null;
 			while (iterator.hasNext()) { 
 				temp = (Entry) iterator.next();
 				if(temp.getKey().equals("class")){//bean功能>会自动加入
 					continue;
 				} 
 				// Null properties are skipped, so getValue(Class) leaves them at the new object's
 				// defaults.
 				if(temp.getValue()==null)continue;
 				add(object.getClass().getSimpleName().toLowerCase()+"."+temp.getKey(), temp.getValue());
 		    }
		} catch (Exception e) { 
			e.printStackTrace();
		}
 		return this;
 	}
 	
	/**
	 * The no-arg constructor is not run here, so uid stays null when the JSON has no uid key. The
	 * map is created even when param is absent.
	 */
	public EventMessage(JSONObject json){
		 try {  
			 if(!json.isNull("uid"))this.setUid(json.getString("uid"));
			 if(!json.isNull("eventname"))this.setEventName(json.getString("eventname")); 
		     if(map==null)map=new CaseInsensitiveHashMap();
		       if(!json.isNull("param")){
			    JSONObject map=json.getJSONObject("param");
				String key=null;
				Iterator iterator = map.keys();
				while (iterator.hasNext()) {
					key = (String) iterator.next();
					this.map.put(key, map.get(key)); 
			    }
			   } 
		} catch (Exception e) { 
			System.out.println(e.getMessage());
		}
	}
	
 
	/**
	 * Returns null if building the JSON throws. The param key is written only when the map exists.
	 */
	public JSONObject toJson(){
		try {  
			JSONObject json=new JSONObject();
			json.put("uid", this.getUid());
			json.put("eventname",this.getEventName()); 
			if(map!=null){
				JSONObject mapJson=new JSONObject();
				Iterator<Entry<String, Object>> iterator = map.entrySet().iterator();
				Entry<String, Object> temp = null;
				while (iterator.hasNext()) {
					temp = iterator.next();
					mapJson.put(temp.getKey(), temp.getValue());
			    }
				json.put("param", mapJson);
			}
			return json;
		} catch (Exception e) { 
			System.out.println(e.getMessage());
			return null;
		}
	}
	/**将map中的属性数据对一个对象赋值*/
	
	public <T> T getValue(Class<T> c){
		// Class c needs an accessible no-arg constructor, or the error is printed and null
		// returned. Keys without a dot are ignored, and the prefix is compared ignoring case, so
		// log.method matches Log and sets its method property.
		if(map==null)return null;
		Object obj=null; 
		try {
			obj = c.newInstance();
		} catch (InstantiationException e) { 
			e.printStackTrace();
		} catch (IllegalAccessException e) { 
			e.printStackTrace();
		} 
		if(obj==null)return null;
		String cName;
		Iterator<String> iterator=map.keySet().iterator();
		String key;
		int x=0;
		while (iterator.hasNext()) {
			key =iterator.next();
			x=key.indexOf(".");
			if(x==-1)continue;
			cName=key.substring(0,x);
			if(cName.equalsIgnoreCase(c.getSimpleName())){ 
				try {
					BeanUtils.setProperty(obj, key.substring(x+1), map.get(key));
				} catch (IllegalAccessException e) { 
					e.printStackTrace();
				} catch (InvocationTargetException e) { 
					e.printStackTrace();
				}
			}
		} 
		return (T)obj;
	}
	
	public Object getValue(String key){ 
		if(map==null)return null;
		return   map.get(key);
	}
	
	public String toString() { 
		return uid+","+this.eventName+",["+(map==null?"":map.toString())+"]";
	} 
}
