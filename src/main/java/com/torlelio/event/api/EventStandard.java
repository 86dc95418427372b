/*
 * Remote contract for handing one event message or a list of them to a gateway.
 */
package com.torlelio.event.api;

import java.util.List;

public interface EventStandard {
	/**
	 * 发送消息到远程事件网关(注册了事件网关)
	 * @param msg
	 */
	public void send(EventMessage msg);

	public void send(List<EventMessage> msg);
}
