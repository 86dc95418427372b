/*
 * Keeps events and their subscribers in ZooKeeper as Java-serialized node data. Each event is a
 * persistent child of a fixed root node, and each subscriber is a persistent child of its event
 * node. getInstance hands out one manager per connection string. Public methods catch exceptions
 * and report code 1 for success or -1 with a message. Reads deserialize through a class-name
 * filter. Subscribers must be removed before their event, because delEvent refuses any event node
 * that still has children.
 */
package com.torlelio.event.api;

import com.coreframework.remoting.Url;
import com.coreframework.vo.ReturnValue;
import com.coreframework.vo.ServiceResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class EventManager {

	/**
	 * Demo run against a local ZooKeeper that registers, updates, subscribes, lists and deletes.
	 * The final getSubscriber fails because its event is already gone.
	 */
	public static void main(String[] args) {
		try {
			EventManager g = EventManager.getInstance("127.0.0.1:2181");
			ReturnValue rv = g.regEvent(new Event("event1","Account1"));
			System.out.println("注册事件:"+rv.getMessage());
			ServiceResult<Event> sr =g.getEvent("event1");
			System.out.println("获取事件:"+sr.getResult());
			rv = g.updateEvent(new Event("event1","Account2"));
			System.out.println("修改事件:"+rv.getMessage());
			sr =g.getEvent("event1");
			System.out.println("获取事件:"+sr.getResult());
			
			rv = g.addSubscriber("event1", new Subscriber("subscriber1",new Url("0.0.0.0",0)));
			System.out.println("添加订阅:"+rv.getMessage());
			rv = g.addSubscriber("event1", new Subscriber("subscriber2",new Url("0.0.0.0",0)));
			System.out.println("添加订阅:"+rv.getMessage());
			
			ServiceResult<List<Subscriber>> srlist = g.getEventSubscriber("event1");
			System.out.println("event1的订阅者");
			List<Subscriber> list =srlist.getResult();
			for (Subscriber subscriber : list) {
				System.out.println(subscriber);
			}
			
			rv =g.updateSubscriber("event1", new Subscriber("subscriber1",new Url("10.0.0.10",0)));
			System.out.println("修改订阅返回:"+rv.getMessage());
			ServiceResult<Subscriber> srr  =  g.getSubscriber("event1", "subscriber1");
			System.out.println("获取订阅返回:"+srr.getResult());
			rv = g.regEvent(new Event("event2","GH"));
			System.out.println("注册事件返回:"+rv.getMessage());
			System.out.println("所有事件：");
			ServiceResult<List<Event>> srlist2 = g.getEventList();
			List<Event> list2 =srlist2.getResult();
			for (Event event : list2) {
				System.out.println(event);
			}
			
			rv = g.delSubscriber("event1", "subscriber1");
			rv = g.delSubscriber("event1", "subscriber2");
			System.out.println("删除订阅返回:"+rv.getMessage());
			
			rv = g.delEvent("event1");
			System.out.println("删除事件返回:"+rv.getMessage());
			srr  =  g.getSubscriber("event1", "subscriber1");
			System.out.println("获取订阅返回:"+srr.getMessage());
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Keyed by the exact connection string, created lazily and only touched inside the
	 * synchronized getInstance.
	 */
	private static Map<String, EventManager> instanceMap = null;

	/**
	 * Single session handle used by every method of this manager.
	 */
	private ZooKeeper zk = null;

	/**
	 * Event nodes live at rootPath/eventName and subscriber nodes at
	 * rootPath/eventName/subscriberName.
	 */
	private static final String rootPath = "/EventGateWay";

	/**
	 * Persistent, so nodes outlive the session that created them.
	 */
	private static final CreateMode MODE = CreateMode.PERSISTENT;
	
	/**
	 * 删除所有事件
	 * 
	 * @return
	 */
	public  ReturnValue delEvents() {
		// Removes each event's subscribers first and then the event itself. It stops at the first
		// failure, leaving already-processed events deleted. On success the message ends with the
		// number of events removed, for example 2 for two events.
		ServiceResult<List<Event>> sr = this.getEventList();
		if (sr.getCode() != 1)
			return new ReturnValue(-1, sr.getMessage());
		List<Event> list = sr.getResult();
		for (Event event : list) {
			//先删除事件下的订阅
			ServiceResult<List<Subscriber>> srSub = this.getEventSubscriber(event.getEventName());
			if(srSub.getCode() !=1)
				return new ReturnValue(-1, srSub.getMessage());
			List<Subscriber> subList = srSub.getResult();
			for (Subscriber subscriber : subList) {
				ReturnValue rv =this.delSubscriber(event.getEventName(), subscriber.getSubscriberName());
				if(rv.getCode() !=1)
					return new ReturnValue(-1, rv.getMessage());
			}
			// Only succeeds once every child was removed above, since delEvent rejects events with
			// subscribers.
			ReturnValue rv =this.delEvent(event.getEventName());
			if(rv.getCode()!=1)
				return new ReturnValue(-1, rv.getMessage());
		}
		return new ReturnValue(1, "成功"+list.size());
	}

	/**
	 * Standard Java serialization of an Event or Subscriber. Returns null if writing fails, and
	 * that null is then passed to ZooKeeper as the node data.
	 */
	private byte[] ObjectToByte(Object obj) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(obj);
			bytes = bo.toByteArray();
			bo.close();
			oo.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Any failure, including a class rejected by the filter, is rethrown unchecked, and the
	 * caller's catch turns it into a -1 result.
	 */
	private Object ByteToObject(byte[] bytes) {
		Object obj = null;
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
			ObjectInputStream oi = new ObjectInputStream(bi) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Runs for every class descriptor in the stream, including field types of the
					// top-level object, before that class is loaded.
					if (!isAllowedClass(desc.getName()))
						throw new InvalidClassException(desc.getName(), "不支持的类型");
					return super.resolveClass(desc);
				}
			};
			obj = oi.readObject();
			bi.close();
			oi.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return obj;
	}

	/**
	 * Strips array prefixes and allows single-letter primitive codes. "[I" becomes "I" and passes.
	 * "[Ljava.lang.String;" reduces to "java.lang.String", which passes because there is no
	 * further dot after "java.lang.", while "java.lang.reflect.Proxy" is rejected.
	 */
	private static boolean isAllowedClass(String name) {
		String n = name;
		while (n.startsWith("["))
			n = n.substring(1);
		if (n.length() == 1)
			return true;
		if (n.startsWith("L") && n.endsWith(";"))
			n = n.substring(1, n.length() - 1);
		if (n.startsWith("java.lang."))
			return n.indexOf('.', "java.lang.".length()) < 0;
		// These prefixes also admit every subpackage.
		return n.startsWith("com.torlelio.") || n.startsWith("com.coreframework.")
				|| n.startsWith("java.util.") || n.startsWith("java.math.");
	}

	/**
	 * 3000 ms session timeout. The watcher only prints event types, and the ZooKeeper constructor
	 * connects asynchronously, so the session may not be up when this returns.
	 */
	private EventManager(String url) throws Exception {
		zk = new ZooKeeper(url, 3000, new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				System.out.println(event.getType());
			}
		});
	}

	/**
	 * 获取事件管理器
	 * 
	 * @param url
	 *            zk集群地址
	 * @return EventManager
	 * @throws Exception
	 */
	public static synchronized EventManager getInstance(String url) throws Exception {
		if (instanceMap == null)
			instanceMap = new HashMap<String, EventManager>();
		EventManager instance = instanceMap.get(url);
		// Strings that differ in spelling but name the same cluster get separate managers and
		// separate sessions.
		if (instance == null)
			instanceMap.put(url, new EventManager(url));
		return instanceMap.get(url);
	}

	/*
	 * 判断指定的事件是否存在。
	 */
	private boolean existsEvent(String eventName) throws Exception {
		// No watch is registered, so existence is checked fresh on every call.
		Stat stat = zk.exists(rootPath + "/" + eventName, false);
		if (stat == null)
			return false;
		return true;
	}

	/*
	 * 判断指定的订阅者是否存在。
	 */
	private boolean existsSubscriber(String eventName, String subscriberName)
			throws Exception {
		Stat stat = zk.exists(rootPath + "/" + eventName + "/" + subscriberName,
				false);
		if (stat == null)
			return false;
		return true;
	}

	/**
	 * 注册一个事件
	 * 
	 * @param event
	 *            事件对象
	 */
	public ReturnValue regEvent(Event event) {
		try {
			// 检查根节点是否已存在，不存在则创建
			Stat stat = zk.exists(rootPath, false);
			// The root is created with no data the first time any event is registered.
			if (stat == null) {
				String s = zk.create(rootPath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
				System.out.println(s);
			}
			// 检查事件是否存在，存在则不可重复注册
			if (this.existsEvent(event.getEventName()))
				return new ReturnValue(-1, "此事件已注册,不可重复注册");
			// 创建事件
			String s = zk.create(rootPath + "/" + event.getEventName(),
					ObjectToByte(event), ZooDefs.Ids.OPEN_ACL_UNSAFE, MODE);
			System.out.println(s);
			return new ReturnValue(1, "成功");

		} catch (Exception e) {
			// If another client creates the same event name between the existence check and
			// create, ZooKeeper's exception is reported here as -1.
			return new ReturnValue(-1, e.getMessage());
		}
	}

	/**
	 * 更新一个事件
	 * 
	 * @param event
	 *            事件对象
	 */
	public ReturnValue updateEvent(Event event) {
		try {
			if (!this.existsEvent(event.getEventName()))
				return new ReturnValue(-1, event.getEventName() + "事件不存在、更新失败");
			// Version -1 overwrites regardless of the node's current version. This changes only
			// the event's own data and leaves its subscriber children untouched.
			zk.setData(rootPath + "/" + event.getEventName(),
					ObjectToByte(event), -1);
			return new ReturnValue(1, "成功");
		} catch (Exception e) {
			return new ReturnValue(-1, e.getMessage());
		}
	}

	/**
	 * 删除一个事件
	 * 
	 * @param eventName
	 *            事件名称
	 */
	public ReturnValue delEvent(String eventName) {
		try {
			if (!this.existsEvent(eventName))
				return new ReturnValue(-1, eventName + "事件不存在、删除失败");
			List<String> ls =zk.getChildren(rootPath + "/" + eventName, false);
			// Refuses deletion while the event node has any subscriber children.
			if(ls !=null && ls.size() >0)
				return new ReturnValue(-1, "该事件存在订阅者、请先删除订阅者");
			zk.delete(rootPath + "/" + eventName, -1);
			return new ReturnValue(1, "成功");
		} catch (Exception e) {
			return new ReturnValue(-1, e.getMessage());
		}
	}

	/**
	 * 获取一个事件
	 * 
	 * @param eventName
	 *            事件名称
	 */
	public ServiceResult<Event> getEvent(String eventName) {
		try {
			if (!this.existsEvent(eventName))
				return new ServiceResult<Event>(-1, "事件不存在");
			byte[] bytes = zk.getData(rootPath + "/" + eventName, false, null);
			// The stored bytes must deserialize to an Event, or the cast throws and is reported as
			// -1.
			Event event = (Event) ByteToObject(bytes);
			// The count comes from the current number of child nodes, not from the stored bytes.
			List<String> ls = zk.getChildren(rootPath + "/" + eventName, false);
			if(ls !=null)
				event.setSubscriberCount(ls.size());
			ServiceResult<Event> sr = new ServiceResult<Event>(1, "成功");
			sr.setResult(event);
			return sr;
		} catch (Exception e) {
			return new ServiceResult<Event>(-1, e.getMessage());
		}
	}

	/**
	 * 获取所有事件
	 */
	public ServiceResult<List<Event>> getEventList() {
		try {
			ServiceResult<List<Event>> sr = new ServiceResult<List<Event>>(1,
					"成功");
			// If the root node was never created, ZooKeeper throws NoNodeException here and the
			// result is -1.
			List<String> pathList = zk.getChildren(rootPath, false);
			if (pathList != null) {
				ServiceResult<Event> tmp = null;
				List<Event> list = new ArrayList<Event>();
				for (String path : pathList) {
					tmp = this.getEvent(path);
					// One unreadable event makes the whole list call fail.
					if (tmp.getCode() != 1)
						return new ServiceResult<List<Event>>(-1,
								tmp.getMessage());
					list.add(tmp.getResult());
				}
				sr.setResult(list);
			}
			return sr;
		} catch (Exception e) {
			return new ServiceResult<List<Event>>(-1, e.getMessage());
		}
	}

	/**
	 * 获取指定系统的事件，系统名为空时获取所有事件
	 */
	public ServiceResult<List<Event>> getEventListBySys(String sysName) {
		try {
			ServiceResult<List<Event>> sr = new ServiceResult<List<Event>>(1,
					"成功");
			List<String> pathList = zk.getChildren(rootPath, false);
			if (pathList != null) {
				ServiceResult<Event> tmp = null;
				List<Event> list = new ArrayList<Event>();
				for (String path : pathList) {
					tmp = this.getEvent(path);
					if (tmp.getCode() != 1)
						return new ServiceResult<List<Event>>(-1,
								tmp.getMessage());
					// A null or empty sysName keeps every event. Otherwise the match ignores case,
					// so "account1" keeps an event of "Account1".
					if (sysName == null || sysName.equals("")
							|| sysName.equalsIgnoreCase(tmp.getResult()
									.getSysName())) {
						list.add(tmp.getResult());
					}
				}
				sr.setResult(list);
			}
			return sr;
		} catch (Exception e) {
			return new ServiceResult<List<Event>>(-1, e.getMessage());
		}
	}	

	/**
	 * 添加一个订阅
	 * @param eventName 事件名称
	 * @param subscriber 订阅对象
	 */
	public ReturnValue addSubscriber(String eventName, Subscriber subscriber) {
		try {
			if (!this.existsEvent(eventName))
				return new ReturnValue(-1, eventName + "事件不存在、请先注册事件");
			// A subscriber name must be unique within its event, because it becomes the node name.
			if (this.existsSubscriber(eventName, subscriber.getSubscriberName())) 
				return new ReturnValue(-1, subscriber.getSubscriberName() + "订阅者已存在、不可重复添加");
			String s = zk.create(rootPath + "/" + eventName + "/"
					+ subscriber.getSubscriberName(), ObjectToByte(subscriber),
					ZooDefs.Ids.OPEN_ACL_UNSAFE,MODE);
			System.out.println(s);
			return new ReturnValue(1, "成功");
		} catch (Exception e) {
			return new ReturnValue(-1, e.getMessage());
		}
	}

	/**
	 * 更新一个订阅
	 * @param eventName 事件名称
	 * @param subscriber 订阅对象
	 */
	public ReturnValue updateSubscriber(String eventName, Subscriber subscriber) {
		try {
			if(!existsEvent(eventName))					
				return new ReturnValue(-1, eventName + "事件不存在、请先注册事件");					
			// Only an existing subscriber node can be updated; this never creates one.
			if(!existsSubscriber(eventName,subscriber.getSubscriberName()))					
				return new ReturnValue(-1, subscriber.getSubscriberName() + "订阅者不存在、更新失败");					
			// The whole serialized subscriber replaces the stored one, version ignored.
			zk.setData(rootPath + "/" + eventName + "/"
					+ subscriber.getSubscriberName(), ObjectToByte(subscriber),
					-1);
			return new ReturnValue(1, "成功");
		} catch (Exception e) {
			return new ReturnValue(-1, e.getMessage());
		}
	}
	
	/**
	 * 更新订阅者的URL
	 * @param eventName 事件名称
	 * @param url URL对象
	 */
	public ReturnValue updateSubscriberUrl(String eventName,Url url) {
		try {
			// Sets the same url on every subscriber of the event, stopping at the first failed
			// update with earlier ones already rewritten. An event with no subscribers succeeds
			// with nothing changed.
			ServiceResult<List<Subscriber>> sr = getEventSubscriber(eventName);
			if(sr.getCode() !=1)
				return new ReturnValue(sr.getCode(), sr.getMessage());
			List<Subscriber> subList = sr.getResult();
			ReturnValue rv =null;
			for(Subscriber subscriber :subList)
			{
				subscriber.setUrl(url);
				rv = updateSubscriber(eventName, subscriber);
				if(rv.getCode() !=1)
					return new ReturnValue(-1, rv.getMessage());	
			}
			return new ReturnValue(1, "成功");
		} catch (Exception e) {
			return new ReturnValue(-1, e.getMessage());
		}
	}	

	/**
	 * 删除一个订阅
	 * @param eventName 事件名称
	 * @param subscriberName 订阅者名称
	 */
	public ReturnValue delSubscriber(String eventName, String subscriberName) {
		try {
			if (!this.existsEvent(eventName))
				return new ReturnValue(-1, eventName + "事件不存在、删除失败");
			if (!this.existsSubscriber(eventName, subscriberName))
				return new ReturnValue(-1, subscriberName + "订阅者不存在、删除失败");
			// Version -1 deletes whatever version is current.
			zk.delete(rootPath + "/" + eventName + "/" + subscriberName, -1);
			return new ReturnValue(1, "成功");
		} catch (Exception e) {
			return new ReturnValue(-1, e.getMessage());
		}
	}

	/**
	 * 获取一个订阅
	 * @param eventName 事件名称
	 * @param subscriberName 订阅者名称
	 */
	public ServiceResult<Subscriber> getSubscriber(String eventName,
			String subscriberName) {
		try {
			// The event is not checked separately; a missing event also means a missing subscriber
			// path, so both give the same not-found result.
			if (!this.existsSubscriber(eventName, subscriberName))
				return new ServiceResult<Subscriber>(-1, "订阅者不存在");
			byte[] bytes = zk.getData(rootPath + "/" + eventName + "/"
					+ subscriberName, false, null);
			ServiceResult<Subscriber> sr = new ServiceResult<Subscriber>(1,
					"成功");
			sr.setResult((Subscriber) ByteToObject(bytes));
			return sr;
		} catch (Exception e) {
			return new ServiceResult<Subscriber>(-1, e.getMessage());
		}
	}


	/**
	 * 获取事件的订阅者列表
	 */
	public ServiceResult<List<Subscriber>> getEventSubscriber(String eventName) {
		try {
			ServiceResult<List<Subscriber>> sr = new ServiceResult<List<Subscriber>>(
					1, "成功");
			// A missing event node makes getChildren throw NoNodeException, reported as -1.
			List<String> pathList = zk.getChildren(rootPath + "/" + eventName,
					false);
			if (pathList != null) {
				ServiceResult<Subscriber> tmp = null;
				List<Subscriber> list = new ArrayList<Subscriber>();
				for (String path : pathList) {
					tmp = this.getSubscriber(eventName, path);
					// One unreadable subscriber makes the whole list call fail.
					if (tmp.getCode() != 1)
						return new ServiceResult<List<Subscriber>>(-1,
								tmp.getMessage());
					list.add(tmp.getResult());
				}
				// 失败即退出的订阅者排在前面，其次按sortId降序
				Collections.sort(list,new Comparator<Subscriber>() {
					@Override
					public int compare(final Subscriber o1,final Subscriber o2) {
						if (o2.isExitWhenFail() && !o1.isExitWhenFail()) {
							return 1;
						}
						if (!o2.isExitWhenFail() && o1.isExitWhenFail()) {
							return -1;
						}
						if (o2.getSortId() > o1.getSortId()) {
							return 1;
						}
						if (o2.getSortId() < o1.getSortId()) {
							return -1;
						}
						// Collections.sort is stable, so ties keep the order ZooKeeper returned.
						return 0;
					}
				});
				sr.setResult(list);
			}
			return sr;
		} catch (Exception e) {
			return new ServiceResult<List<Subscriber>>(-1, e.getMessage());
		}
	}

	
}
