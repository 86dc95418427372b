/*
 * Runs one message end to end. main serves a DefaultEventListener and a gateway on free loopback
 * ports, then builds an order message and sends it to a subscriber whose logic method names
 * OrderLogic.onOrder. It prints the subscriber's answer, then sends the message to the gateway
 * alone and again inside a list. A latch counted down by each gateway send lets main wait for both
 * deliveries.
 */
package com.torlelio.event.api;

import com.coreframework.remoting.Url;
import com.coreframework.remoting.reflect.Rpc;
import com.coreframework.vo.ReturnValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: a subscriber's process serves DefaultEventListener, and a few lines stand
 * in for the event gateway; a message goes to the subscriber's logic, then to the gateway.
 */
public class Example {

	/** A subscriber's logic method: answers from the message it is handed. */
	public static class OrderLogic {
		public ReturnValue onOrder(EventMessage msg, Subscriber subscriber) {
			// The Order is rebuilt from the properties that add(order) stored in the message.
			Order order = msg.getValue(Order.class);
			// The lookup of "customer" matches the key in any case.
			return new ReturnValue(1, subscriber.getSubscriberName() + ": " + msg.getValue("customer")
					+ " ordered " + order.getQuantity() + " x " + order.getItemName());
		}
	}

	public static class Order implements Serializable {
		private static final long serialVersionUID = 1L;
		private String itemName;
		private int quantity;

		public String getItemName() {
			return itemName;
		}

		public void setItemName(String itemName) {
			this.itemName = itemName;
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}
	}

	public static void main(String[] args) throws Exception {
		int listenerPort = Rpc.serve(0, new DefaultEventListener());
		// The count of 2 matches the two sendToGateway calls, the single message and the list.
		final CountDownLatch arrived = new CountDownLatch(2);
		int gatewayPort = Rpc.serve(0, new EventStandard() {
			public void send(EventMessage msg) {
				System.out.println("网关收到: " + msg);
				arrived.countDown();
			}

			public void send(List<EventMessage> msg) {
				System.out.println("网关收到" + msg.size() + "条: " + msg);
				arrived.countDown();
			}
		});

		Order order = new Order();
		order.setItemName("book");
		order.setQuantity(3);
		EventMessage msg = EventMessage.create("orderCreated").add("customer", "Ann").add(order);
		Subscriber subscriber = new Subscriber("shipping", new Url("127.0.0.1", listenerPort));
		subscriber.setLogicMethod(OrderLogic.class.getName() + ".onOrder");
		ReturnValue rv = EventUtil.sendToSubscriber(msg, subscriber);
		System.out.println("订阅者返回: " + rv.getCode() + " " + rv.getMessage());

		Url gateway = new Url("127.0.0.1", gatewayPort);
		EventUtil.sendToGateway(msg, gateway);
		// The list holds the first message and a second one for a different event.
		EventUtil.sendToGateway(Arrays.asList(msg, EventMessage.create("orderPaid").add("customer", "Ann")), gateway);
		// The wait ends after both deliveries or after 5 seconds. The serving threads are daemons,
		// so they do not keep the process alive once main returns.
		arrived.await(5, TimeUnit.SECONDS);
	}
}
