/*
 * Callback contract: handle one message for one subscriber and return the outcome.
 */
package com.torlelio.event.api;

import com.coreframework.vo.ReturnValue;

public interface EventListener{
	public ReturnValue onMessage(EventMessage msg,Subscriber subscriber);
}
