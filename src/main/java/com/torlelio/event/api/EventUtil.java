/*
 * Sends events over RPC, either to a gateway through an EventStandard stub or straight to one
 * subscriber through an EventListener proxy.
 */
package com.torlelio.event.api;

import com.coreframework.remoting.Url;
import com.coreframework.remoting.reflect.Rpc;
import com.coreframework.remoting.reflect.StubRequest;
import com.coreframework.vo.ReturnValue;

import java.util.List;

public class EventUtil { 

	public static void sendToGateway(EventMessage msg,Url url){
		 StubRequest req=new StubRequest(url);//远程事件网关的ip和端口 
		 // Set before the stub is created, so the mode applies to the send call below.
		 req.setWithOutResultMode();
		 EventStandard api=(EventStandard)Rpc.stub(EventStandard.class,req); 
		 api.send(msg);
	}
 
	public static void sendToGateway(List<EventMessage> msg,Url url){
		 StubRequest req=new StubRequest(url);//远程事件网关的ip和端口 
		 req.setWithOutResultMode();
		 EventStandard api=(EventStandard)Rpc.stub(EventStandard.class,req); 
		 api.send(msg);
	}
	/**
	 * 直接组后某个事件订阅发送消息
	 * @param msg
	 * @param subscriber
	 * @return
	 */
	   
	public static ReturnValue sendToSubscriber(EventMessage msg,Subscriber subscriber){ 
		 // The subscriber's url picks the target, and the subscriber itself is passed along with
		 // the message. The timeout argument 15*1000 is 15000.
		 EventListener api=(EventListener)Rpc.get(EventListener.class, subscriber.getUrl(),15*1000); 
		 return api.onMessage(msg,subscriber);  
	}
}
