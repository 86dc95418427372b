// Stand-in for the maker's framework class com.coreframework.remoting.reflect.Rpc, which no
// registry serves: a small remoting over sockets with Java serialization. A call sends the
// method's name, parameter types and arguments; the far side, started with serve, invokes it on
// its object and answers with a flag that tells whether it threw, then the value or the exception.
package com.coreframework.remoting.reflect;

import com.coreframework.remoting.Url;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Rpc {

	public static Object stub(Class<?> api, StubRequest req) {
		return proxy(api, req.getUrl(), 0, req.isWithOutResult());
	}

	public static Object get(Class<?> api, Url url, int timeoutMillis) {
		return proxy(api, url, timeoutMillis, false);
	}

	private static Object proxy(Class<?> api, Url url, int timeoutMillis, boolean withOutResult) {
		return Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, (proxy, method, args) -> {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(url.getIp(), url.getPort()), timeoutMillis);
				socket.setSoTimeout(timeoutMillis);
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeObject(method.getName());
				out.writeObject(method.getParameterTypes());
				out.writeObject(args);
				out.flush();
				if (withOutResult)
					return null;
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				boolean threw = in.readBoolean();
				Object value = in.readObject();
				if (threw)
					throw (Throwable) value;
				return value;
			}
		});
	}

	/**
	 * Answers the calls that arrive on this loopback port (0: any free one) with impl, in daemon
	 * threads.
	 * @return the port it listens on
	 */
	public static int serve(int port, Object impl) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					daemon(() -> answer(socket, impl));
				} catch (IOException e) {
					return;
				}
			}
		});
		return server.getLocalPort();
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task, "rpc");
		thread.setDaemon(true);
		thread.start();
	}

	private static void answer(Socket socket, Object impl) {
		try (Socket s = socket) {
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			String name = (String) in.readObject();
			Class<?>[] types = (Class<?>[]) in.readObject();
			Object[] args = (Object[]) in.readObject();
			boolean threw = false;
			Object value;
			try {
				Method method = impl.getClass().getMethod(name, types);
				method.setAccessible(true);
				value = method.invoke(impl, args);
			} catch (InvocationTargetException e) {
				threw = true;
				value = e.getCause();
			} catch (Exception e) {
				threw = true;
				value = e;
			}
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeBoolean(threw);
			out.writeObject(value);
			out.flush();
		} catch (IOException | ClassNotFoundException e) {
			// the caller went away (a one-way caller reads no answer) or sent what cannot be read
		}
	}
}
