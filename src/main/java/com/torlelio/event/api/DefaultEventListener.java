/*
 * Calls a subscriber's handler method by reflection, given a "class.method" string on the
 * subscriber. One handler instance per class is cached and shared by all listeners. The method
 * must be public and take (EventMessage, Subscriber). Every failure comes back as a code -1
 * ReturnValue rather than an exception.
 */
package com.torlelio.event.api;

import com.coreframework.log.LogBody;
import com.coreframework.log.Logger;
import com.coreframework.vo.ReturnValue;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultEventListener implements EventListener {

	/**
	 * Static cache shared by every listener, holding one instance per handler class built with the
	 * no-arg constructor. It is dropped after any failure so the next call builds a fresh
	 * instance.
	 */
	private static final ConcurrentHashMap<Class<?>,Object> map =new ConcurrentHashMap<>();
	
	@Override
	public ReturnValue onMessage(EventMessage msg, Subscriber subscriber) {
		Class<?> c =null;
		try {
			if(subscriber ==null)
				return new ReturnValue(-1,"订阅者对象为空");
			if(msg ==null)
				return new ReturnValue(-1,"事件消息对象为空");
			if(subscriber.getLogicMethod() ==null)
				return new ReturnValue(-1,"订阅者逻辑方法为空");
			// For example, "com.x.Handler.handle" splits into class "com.x.Handler" and method
			// "handle". With no dot the index is -1, substring throws, and the catch below handles
			// it.
			int index = subscriber.getLogicMethod().lastIndexOf(".");
			String className = subscriber.getLogicMethod().substring(0, index);
			String methodName = subscriber.getLogicMethod().substring(index+1);
			c = Class.forName(className);
			Object obj =map.get(c);
			if(obj ==null)
			{
				map.put(c, c.newInstance());
				obj =map.get(c);
			}
			Method method = c.getMethod(methodName,new Class<?>[]{EventMessage.class,Subscriber.class});
			ReturnValue ret = (ReturnValue)method.invoke(obj,new Object[]{msg,subscriber});
			Logger.get().debug(subscriber.getUrl()+"返回:"+ret.getMessage());
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			if(c !=null) map.remove(c);
			Logger.get().error("DefaultEventListener", LogBody.me().
					set(e).set("msg", msg).set("subscriber", subscriber));
			return new ReturnValue(-1,e.getMessage());
		}
	}
	
}
