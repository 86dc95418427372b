/*
 * Serves a DefaultEventListener on a free loopback port once for the class and sends messages to
 * it through EventUtil.sendToSubscriber. Gateway delivery is tested with an EventStandard served
 * in the test, whose send methods record what arrives in a queue. The queue is needed because the
 * calls run on the remoting's own threads.
 */
package com.torlelio.event.api;

import static org.junit.Assert.assertEquals;

import com.coreframework.remoting.Url;
import com.coreframework.remoting.reflect.Rpc;
import com.coreframework.vo.ReturnValue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventUtilTest {

	private static Url listenerUrl;

	@BeforeClass
	public static void serveListener() throws Exception {
		// Serving on port 0 returns the port that was actually bound.
		listenerUrl = new Url("127.0.0.1", Rpc.serve(0, new DefaultEventListener()));
	}

	private static Subscriber listener(String logicMethod) {
		Subscriber subscriber = new Subscriber("shipping", listenerUrl);
		subscriber.setLogicMethod(logicMethod);
		return subscriber;
	}

	@Test
	public void sendToSubscriberRunsItsLogicMethod() throws Exception {
		Example.Order order = new Example.Order();
		order.setItemName("pen");
		order.setQuantity(2);
		EventMessage msg = EventMessage.create("orderCreated").add("Customer", "Bo").add(order);
		// The logic method is named as the class name, a dot, then the method name.
		ReturnValue rv = EventUtil.sendToSubscriber(msg, listener(Example.OrderLogic.class.getName() + ".onOrder"));
		assertEquals(1, rv.getCode());
		// OrderLogic looks up "customer" and finds "Bo", although it was added as "Customer".
		assertEquals("shipping: Bo ordered 2 x pen", rv.getMessage());
	}

	@Test
	public void sendToSubscriberAnswersErrors() throws Exception {
		EventMessage msg = EventMessage.create("orderCreated");
		ReturnValue rv = EventUtil.sendToSubscriber(msg, listener(null));
		assertEquals(-1, rv.getCode());
		assertEquals("订阅者逻辑方法为空", rv.getMessage());
		// The class named here does not exist.
		rv = EventUtil.sendToSubscriber(msg, listener("com.torlelio.event.api.NoSuchLogic.run"));
		assertEquals(-1, rv.getCode());
		// For a class that cannot be found, the message is the class part of the name, without
		// ".run".
		assertEquals("com.torlelio.event.api.NoSuchLogic", rv.getMessage());
	}

	@Test
	public void sendToGatewayDeliversOneMessageAndAList() throws Exception {
		final BlockingQueue<Object> arrived = new LinkedBlockingQueue<Object>();
		Url gateway = new Url("127.0.0.1", Rpc.serve(0, new EventStandard() {
			public void send(EventMessage msg) {
				arrived.add(msg.getEventName());
			}

			public void send(List<EventMessage> msg) {
				// The list holds two messages, and the second has "no" set to 2, which gives
				// "2:2".
				arrived.add(msg.size() + ":" + msg.get(1).getValue("no"));
			}
		}));
		EventUtil.sendToGateway(EventMessage.create("one"), gateway);
		// poll gives null after 5 seconds if nothing arrived, so the assertion fails rather than
		// hanging.
		assertEquals("one", arrived.poll(5, TimeUnit.SECONDS));
		EventUtil.sendToGateway(Arrays.asList(EventMessage.create("a"), EventMessage.create("b").add("no", 2)), gateway);
		assertEquals("2:2", arrived.poll(5, TimeUnit.SECONDS));
	}
}
