// Stand-in for the maker's framework class com.coreframework.remoting.Url, which no registry
// serves: where a remote service listens. Serializable, since it is stored inside each Subscriber.
package com.coreframework.remoting;

import java.io.Serializable;

public class Url implements Serializable {
	private static final long serialVersionUID = 1L;
	private String ip;
	private int port;

	public Url(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return ip + ":" + port;
	}
}
