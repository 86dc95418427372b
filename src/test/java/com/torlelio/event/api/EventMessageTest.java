/*
 * Checks EventMessage parameter keys in any case, a bean stored as properties and read back, and
 * the JSON round trip of EventMessage and Subscriber.
 */
package com.torlelio.event.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.common.json.JSONObject;
import com.coreframework.remoting.Url;

import org.junit.Test;

public class EventMessageTest {

	@Test
	public void keysMatchInAnyCase() {
		EventMessage msg = EventMessage.create("e").add("Customer", "Ann");
		assertEquals("Ann", msg.getValue("CUSTOMER"));
		// A put in another case replaces the value, and the stored key takes the new case.
		msg.add("customer", "Bo");
		assertEquals("Bo", msg.getValue("Customer"));
		// Only the part from the 34th character on is compared, which shows the event name and the
		// key in its last-put case.
		assertEquals("e,[{customer=Bo}]", msg.toString().substring(33));
		assertNull(EventMessage.create("e").getValue("customer"));
	}

	@Test
	public void beanComesBackFromItsProperties() {
		Example.Order order = new Example.Order();
		order.setItemName("book");
		order.setQuantity(3);
		EventMessage msg = EventMessage.create("e").add(order);
		// The bean's properties can be read one by one with a dotted class-and-property key in any
		// case.
		assertEquals("book", msg.getValue("ORDER.ITEMNAME"));
		Example.Order read = msg.getValue(Example.Order.class);
		assertEquals("book", read.getItemName());
		assertEquals(3, read.getQuantity());
	}

	@Test
	public void messageSurvivesJson() {
		EventMessage msg = EventMessage.create("orderCreated").add("customer", "Ann").add("count", 2);
		// The message is rebuilt from its JSON form and must keep its uid and parameters.
		EventMessage read = new EventMessage(msg.toJson());
		assertEquals(msg.getUid(), read.getUid());
		assertEquals("orderCreated", read.getEventName());
		assertEquals("Ann", read.getValue("Customer"));
		assertEquals(2, read.getValue("count"));
	}

	@Test
	public void subscriberSurvivesJson() {
		Subscriber subscriber = new Subscriber("shipping", new Url("127.0.0.1", 9001));
		subscriber.setExitWhenFail(true);
		subscriber.setFailRepeat(3);
		subscriber.setSortId(7);
		subscriber.setRemark("r");
		subscriber.setLogicMethod("com.example.Logic.run");
		JSONObject json = subscriber.toJson();
		assertEquals(subscriber.toString(), new Subscriber(json).toString());
		// A null remark must also survive the round trip.
		subscriber.setRemark(null);
		assertEquals(subscriber.toString(), new Subscriber(subscriber.toJson()).toString());
	}
}
