/*
 * Base of all server requests. Subclasses supply doSend, which returns the answer stream or null,
 * and verifyReturnCode, which judges the code; deserializer turns the stream into result. result
 * and returnCode are plain fields: work writes them on the sending thread, and they are read on
 * the main thread afterwards.
 */
package com.lannora.businesslogic.base;

import android.os.Handler;
import android.os.Looper;

import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SettingsManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * One request to the server. Send() works in the background, one request after another, and
 * tells every ServerManager listener on the main thread: RequestLoading first, then
 * RequestReturned, or RequestFailed with returnCode (0 when nothing came back).
 */
public abstract class ServerRequest {

	/**
	 * One daemon thread serves every request, so requests run strictly in the order sent, and the
	 * thread does not keep the process alive.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ServerRequest");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Read once when the request is created, so a later change of ServerAddress affects only
	 * requests created after it.
	 */
	public String url = SettingsManager.getSharedObject().ServerAddress;
	public String objectName;
	public String methodName;
	public Deserializer deserializer;
	public Object result;
	public int returnCode;

	protected HttpClient httpClient;
	protected HttpResponse response;

	protected abstract InputStream doSend() throws Exception;

	protected abstract boolean verifyReturnCode(int returnCode);

	/**
	 * Builds the client once per request object; resetConnection replaces it with a fresh one.
	 */
	protected void createConnection() {
		if (httpClient == null)
			resetConnection();
	}

	/**
	 * A client for http only: android-all holds older copies of httpclient's SSL classes, which
	 * break its https socket factory (HttpClients.createDefault()) when they come first.
	 */
	protected void resetConnection() {
		httpClient = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
	}

	public void Send() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// Posted before the work is queued, so on the main looper every listener hears
		// RequestLoading before the outcome.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ServerListener listener : listeners())
					listener.RequestLoading();
			}
		});
		worker.execute(new Runnable() {
			@Override
			public void run() {
				work();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Judged once on the main thread, so all listeners see the same outcome.
						boolean returned = verifyReturnCode(returnCode);
						for (ServerListener listener : listeners()) {
							if (returned)
								listener.RequestReturned(ServerRequest.this);
							else
								listener.RequestFailed(ServerRequest.this);
						}
					}
				});
			}
		});
	}

	/** Does the work on the calling thread and answers the result, null on failure. */
	public Object SendSynchronized() {
		// Bypasses the worker and the listeners, so it can run beside a queued request and blocks
		// the caller for the whole exchange.
		work();
		return result;
	}

	private void work() {
		// Reset first so a request sent again never keeps an earlier answer.
		result = null;
		returnCode = 0;
		try {
			InputStream stream = doSend();
			// A null stream counts as a failure with code 0; an unset deserializer throws inside
			// the try and ends the same way.
			if (stream != null) {
				result = deserializer.deserialize(stream);
				returnCode = deserializer.getReturnCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
			returnCode = 0;
		}
	}

	// A copy: listeners remove themselves while they are called.
	private static ArrayList<ServerListener> listeners() {
		return new ArrayList<ServerListener>(ServerManager.getSharedObject().listeners);
	}
}
