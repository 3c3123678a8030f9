/*
 * Tests the shared managers against the stub backend: settings loaded from the server, types that
 * fall back to their table when the server is down and are asked for again, a chunked reply with
 * no length, and images fetched on demand. Most waits key on a manager leaving ServerManager's
 * listeners, which the tests take as its request having finished.
 */
package com.lannora.watersporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.base.XMLRequest;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.businesslogic.managers.TypeManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;

import stubs.StubServer;

public class SharedServicesTest extends StubTest {

	@Test
	public void serverSettingsReplaceTheDefaults() {
		SettingsManager s = SettingsManager.getSharedObject();
		s.load(context);
		// TermsOfUseUrl stays null until the server's settings arrive, so it marks the load as
		// done.
		waitFor(() -> s.TermsOfUseUrl != null);
		assertEquals(stub.address() + "/images/", s.ImageRepository);
		assertEquals(60, s.IntervalSendLogFileInSeconds);
		assertEquals(25, s.MinimumDistanceBeforeSendingLog, 0);
		assertEquals("watersporter", s.TrackLogTag);
	}

	@Test
	public void typesFromMemoryOrTableAskedAgainAfterFailure() throws Exception {
		SettingsManager.getSharedObject().load(context);
		TypeManager t = TypeManager.getSharedObject(context);
		// The manager leaves the listeners once its answer is handled, so this waits for the types
		// request.
		waitFor(() -> !ServerManager.getSharedObject().listeners.contains(t));
		assertEquals(8, t.getTypeValue("UIControl", "AISMapActivity"));
		assertEquals("AISMapActivity", t.getTypeName("UIControl", 8));

		// a new manager while the server is down answers from its table, and asks again later
		int port = stub.port();
		stub.stop();
		// Clearing _instance makes the next getSharedObject build a new manager, which must read
		// the types stored by the first one.
		Field f = TypeManager.class.getDeclaredField("_instance");
		f.setAccessible(true);
		f.set(null, null);
		TypeManager fresh = TypeManager.getSharedObject(context);
		assertEquals("Event", fresh.getTypeName("ObjectType", 7));
		assertEquals(7, fresh.getTypeValue("ObjectType", "Event"));
		// An unknown name gives -1.
		assertEquals(-1, fresh.getTypeValue("ObjectType", "Nothing"));
		// Restarted on the same port because the saved server address still points there.
		stub = StubServer.start(port, "stubs/data.xml");
		// Each waitFor gives up after 10 s, so up to four tries cover the 30 s retry delay; each
		// timeout is swallowed and the final assert decides.
		for (int i = 0; i < 4 && ServerManager.getSharedObject().listeners.contains(fresh); i++)
			try {
				waitFor(() -> !ServerManager.getSharedObject().listeners.contains(fresh));
			} catch (AssertionError e) {
				// the retry comes 30 s after the failure
			}
		assertTrue(!ServerManager.getSharedObject().listeners.contains(fresh));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anAnswerWithoutLengthIsRead() throws Exception {
		// a server that answers chunked, with no content length: the stub's answer passed on
		HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", x -> {
			// Forwards the path, content type and body to the stub and buffers the whole reply.
			HttpURLConnection c = (HttpURLConnection) new URL(stub.address() + x.getRequestURI()).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", x.getRequestHeaders().getFirst("Content-Type"));
			c.getOutputStream().write(x.getRequestBody().readAllBytes());
			byte[] body = c.getInputStream().readAllBytes();
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length header.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(body);
			x.close();
		});
		relay.start();
		// Set on the settings object directly, bypassing the saved preference, so this request
		// goes through the relay.
		SettingsManager.getSharedObject().ServerAddress = "http://127.0.0.1:" + relay.getAddress().getPort();
		XMLRequest request = new XMLRequest(new LannoraImageObject(), "LannoraImageObject", "getImage");
		request.params.put("ImageId", "7");
		Object images = request.SendSynchronized();
		relay.stop(0);
		assertEquals(7, ((ArrayList<LannoraImageObject>) images).get(0).Id);
	}

	@Test
	public void imagesStoredAndAMissingOneFetchedForListeners() {
		SettingsManager.getSharedObject().load(context);
		LannoraImageManager m = LannoraImageManager.getSharedObject(context);
		waitFor(() -> !ServerManager.getSharedObject().listeners.contains(m));
		assertNotNull(m.getImageById(7));

		// Removing row 6 from the local table makes the next lookup go to the server.
		DatabaseManager.getSharedObject(context).getWritableDatabase().delete("LannoraImages", "Id=?", new String[] { "6" });
		ArrayList<LannoraImageObject> told = new ArrayList<LannoraImageObject>();
		m.listeners.add((Bitmap bitmap, LannoraImageObject image) -> told.add(image));
		// A missing image returns null at once; the fetched one reaches the listeners later.
		assertNull(m.getImageById(6));
		waitFor(() -> !told.isEmpty());
		assertEquals(6, told.get(0).Id);
		assertNotNull(m.getImageById(6));

		// an image the server lacks is asked for again on a later lookup
		int[] asked = new int[1];
		// Counts getImage requests that finish either way, to see that each lookup of 99 asks
		// once.
		ServerManager.getSharedObject().listeners.add(new ServerListener() {
			public void RequestReturned(ServerRequest r) { asked[0] += r.methodName == "getImage" ? 1 : 0; }
			public void RequestFailed(ServerRequest r) { asked[0] += r.methodName == "getImage" ? 1 : 0; }
			public void RequestLoading() {}
		});
		assertNull(m.getImageById(99));
		waitFor(() -> asked[0] == 1);
		// A second lookup asks again, because the image the server lacks is not kept as missing.
		assertNull(m.getImageById(99));
		waitFor(() -> asked[0] == 2);
	}
}
