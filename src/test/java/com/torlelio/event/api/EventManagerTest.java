/*
 * Tests EventManager against a real ZooKeeper server that starts on a free loopback port once for
 * the whole class. Every test shares the static manager and factory, so the registry is emptied
 * before each test to keep tests independent. The tests cover registering and updating events,
 * deleting events, adding, updating and deleting subscribers, and the order of a subscriber list.
 */
package com.torlelio.event.api;

import static org.junit.Assert.assertEquals;

import com.coreframework.remoting.Url;
import com.coreframework.vo.ServiceResult;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EventManagerTest {

	private static ServerCnxnFactory factory;
	private static EventManager manager;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		// Port 0 lets the system choose a free port, and 60 caps client connections per host.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
		// The temp directory holds both snapshots and the transaction log, with a tick of 2000 ms.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		// The connection string uses the port that was actually bound, read back from the factory.
		manager = EventManager.getInstance("127.0.0.1:" + factory.getLocalPort());
	}

	@AfterClass
	public static void stopZooKeeper() {
		factory.shutdown();
	}

	@Before
	public void emptyRegistry() {
		// delEvents removes events even when they have subscribers, as
		// deletesEventsOnlyWithoutSubscribers shows, so each test starts from an empty registry.
		manager.delEvents();
	}

	private static Subscriber subscriber(String name, boolean exitWhenFail, int sortId) {
		Subscriber subscriber = new Subscriber(name, new Url("127.0.0.1", 7000 + sortId));
		subscriber.setExitWhenFail(exitWhenFail);
		subscriber.setSortId(sortId);
		return subscriber;
	}

	private static String names(List<Subscriber> list) {
		StringBuilder sb = new StringBuilder();
		for (Subscriber subscriber : list)
			sb.append(subscriber.getSubscriberName()).append(' ');
		// trim drops the trailing space; an empty list gives "".
		return sb.toString().trim();
	}

	@Test
	public void registersUpdatesAndListsEvents() {
		assertEquals("成功", manager.regEvent(new Event("event1", "Account1")).getMessage());
		// Registering a name that already exists is refused, even with another system name.
		assertEquals("此事件已注册,不可重复注册", manager.regEvent(new Event("event1", "GH")).getMessage());
		assertEquals(1, manager.updateEvent(new Event("event1", "Account2")).getCode());
		assertEquals(-1, manager.updateEvent(new Event("missing", "GH")).getCode());
		manager.regEvent(new Event("event2", "GH"));
		manager.addSubscriber("event1", subscriber("s1", false, 0));

		ServiceResult<Event> sr = manager.getEvent("event1");
		// The value comes from the update, not from the first registration.
		assertEquals("Account2", sr.getResult().getSysName());
		assertEquals(1, sr.getResult().getSubscriberCount());
		assertEquals("事件不存在", manager.getEvent("missing").getMessage());
		assertEquals(2, manager.getEventList().getResult().size());
		// Lower-case "gh" still finds the event registered under "GH".
		List<Event> bySys = manager.getEventListBySys("gh").getResult();
		assertEquals(1, bySys.size());
		assertEquals("event2", bySys.get(0).getEventName());
		// An empty system name lists every event.
		assertEquals(2, manager.getEventListBySys("").getResult().size());
	}

	@Test
	public void deletesEventsOnlyWithoutSubscribers() {
		manager.regEvent(new Event("event1", "Account1"));
		manager.regEvent(new Event("event2", "GH"));
		manager.addSubscriber("event1", subscriber("s1", false, 0));
		// A single delete is refused while the event has a subscriber.
		assertEquals("该事件存在订阅者、请先删除订阅者", manager.delEvent("event1").getMessage());
		assertEquals(1, manager.delEvent("event2").getCode());
		manager.regEvent(new Event("event2", "GH"));

		// The message ends with the count of events removed, 2 here, even though event1 still has
		// s1.
		assertEquals("成功2", manager.delEvents().getMessage());
		assertEquals(0, manager.getEventList().getResult().size());
		assertEquals(-1, manager.delEvent("event1").getCode());
	}

	@Test
	public void addsUpdatesAndDeletesSubscribers() {
		manager.regEvent(new Event("event1", "Account1"));
		assertEquals("成功", manager.addSubscriber("event1", subscriber("s1", false, 1)).getMessage());
		// A second subscriber with the same name is refused even when its other fields differ.
		assertEquals("s1订阅者已存在、不可重复添加", manager.addSubscriber("event1", subscriber("s1", true, 2)).getMessage());
		assertEquals("missing事件不存在、请先注册事件", manager.addSubscriber("missing", subscriber("s1", false, 1)).getMessage());

		Subscriber changed = subscriber("s1", true, 4);
		changed.setLogicMethod("com.example.Logic.run");
		assertEquals(1, manager.updateSubscriber("event1", changed).getCode());
		assertEquals(-1, manager.updateSubscriber("event1", subscriber("s2", false, 1)).getCode());
		Subscriber read = manager.getSubscriber("event1", "s1").getResult();
		// The comparison goes through toString, so updateSubscriber must have stored the new logic
		// method, exitWhenFail and sortId.
		assertEquals(changed.toString(), read.toString());

		manager.addSubscriber("event1", subscriber("s2", false, 1));
		// The new url is applied to every subscriber of the event, here both s1 and s2.
		assertEquals(1, manager.updateSubscriberUrl("event1", new Url("127.0.0.1", 9001)).getCode());
		for (Subscriber s : manager.getEventSubscriber("event1").getResult())
			assertEquals("127.0.0.1:9001", s.getUrl().toString());

		assertEquals(1, manager.delSubscriber("event1", "s1").getCode());
		assertEquals("s1订阅者不存在、删除失败", manager.delSubscriber("event1", "s1").getMessage());
		assertEquals("订阅者不存在", manager.getSubscriber("event1", "s1").getMessage());
	}

	@Test
	public void listsSubscribersExitWhenFailFirstThenBySortIdDescending() {
		manager.regEvent(new Event("event1", "Account1"));
		manager.addSubscriber("event1", subscriber("a", false, 5));
		manager.addSubscriber("event1", subscriber("b", true, 1));
		manager.addSubscriber("event1", subscriber("c", false, 9));
		manager.addSubscriber("event1", subscriber("d", true, 3));
		// Subscribers with exitWhenFail come first, d (3) then b (1), each group ordered by sortId
		// descending; c (9) and a (5) follow.
		assertEquals("d b c a", names(manager.getEventSubscriber("event1").getResult()));
	}
}
