/*
 * Describes one event subscriber: its name, network address, ordering and failure settings, plus
 * an optional logic method and remark. It round-trips through JSON, because toJson writes the same
 * lowercase keys that the JSON constructor reads, with the address split into ip and port.
 */
package com.torlelio.event.api;

import com.common.json.JSONObject;
import com.coreframework.remoting.Url;

import java.io.Serializable;

public class Subscriber  implements Serializable {
	private static final long serialVersionUID = 1L;
	private int failRepeat;  
	private String subscriberName;
	private boolean exitWhenFail;
	private int sortId;
	private Url url ;
	private String remark;
	private String logicMethod;
	/**
	 * exitWhenFail starts false in both plain constructors, and the number fields start at zero.
	 */
	public Subscriber(String name,Url url){
		this.subscriberName=name;
		this.url=url;
		this.exitWhenFail=false;
	}
	public Subscriber(){
		this.exitWhenFail=false;
	}
	
	public int getFailRepeat() {
		return failRepeat;
	}
	public void setFailRepeat(int failRepeat) {
		this.failRepeat = failRepeat;
	}
	public String getSubscriberName() {
		return subscriberName;
	}
	public void setSubscriberName(String subscriberName) {
		this.subscriberName = subscriberName;
	}
	public boolean isExitWhenFail() {
		return exitWhenFail;
	}
	public void setExitWhenFail(boolean exitWhenFail) {
		this.exitWhenFail = exitWhenFail;
	}
	public int getSortId() {
		return sortId;
	}
	public void setSortId(int sortId) {
		this.sortId = sortId;
	}
	public Url getUrl() {
		return url;
	}
	public void setUrl(Url url) {
		this.url = url;
	}
	public String toString(){ 
		StringBuffer sb=new StringBuffer();
		// The fields are joined with pipes in the order name, remark, logic method, exitWhenFail,
		// sortId, failRepeat, url, and null fields print as null.
		sb .append(this.getSubscriberName()).append("|")
		        .append(this.getRemark()).append("|")
		        .append(this.getLogicMethod()).append("|")
		        .append(this.isExitWhenFail()).append("|")
           .append(this.getSortId()).append("|")
           .append(this.getFailRepeat()).append("|")
           .append(url);
		return sb.toString();
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getLogicMethod() {
		return logicMethod;
	}
	public void setLogicMethod(String logicMethod) {
		this.logicMethod = logicMethod;
	}
	public Subscriber(JSONObject json){
		 try { 
			 // Keys are read in order, and reading stops at the first missing or mistyped key.
			 // Fields read before it keep their values and the rest keep their defaults, since the
			 // error is only printed.
			 this.setExitWhenFail(json.getBoolean("exitwhenfail"));
		     this.setFailRepeat(json.getInt("failrepeat"));
		     // Only logicmethod and remark may be absent or null, and in that case they become
		     // null.
		     this.setLogicMethod(json.isNull("logicmethod")?null :json.getString("logicmethod"));
		     this.setRemark(json.isNull("remark")?null:json.getString("remark"));
		     this.setSortId(json.getInt("sortid"));
		     this.setSubscriberName(json.getString("name"));
		     // The address is rebuilt from the separate ip and port keys.
		     this.setUrl(new Url(json.getString("ip"),json.getInt("port")));
		     
		 } catch (Exception e) { 
				System.out.println(e.getMessage());
			 
		 }
	}

	public JSONObject toJson(){
		 try {
			 JSONObject json=new JSONObject();
			 json.put("failrepeat", this. getFailRepeat ());
		     json.put("sortid", this.getSortId());
		     json.put("logicmethod", this. getLogicMethod ());
		     json.put("remark", this. getRemark ());
		     json.put("name", this. getSubscriberName ());
		     // If url is unset, this throws, and the method prints the message and returns null.
		     json.put("ip", this.getUrl().getIp());
		     json.put("port", this.getUrl().getPort());
		     json.put("exitwhenfail", this.isExitWhenFail());
			 return json;
		 } catch (Exception e) { 
				System.out.println(e.getMessage());
				return null;
		 }
	}

	
}
