// Stand-in for the maker's framework class com.coreframework.remoting.reflect.StubRequest, which
// no registry serves: the address of a remote call and whether it waits for an answer.
package com.coreframework.remoting.reflect;

import com.coreframework.remoting.Url;

public class StubRequest {
	private final Url url;
	private boolean withOutResult;

	public StubRequest(Url url) {
		this.url = url;
	}

	/** One-way: the call returns once it is sent and reads no answer. */
	public void setWithOutResultMode() {
		this.withOutResult = true;
	}

	Url getUrl() {
		return url;
	}

	boolean isWithOutResult() {
		return withOutResult;
	}
}
