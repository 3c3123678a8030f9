package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test access to the stub's in-memory data (package-private in StubServer). */
public class StubData {

	/** A message as saveMessages would store it, from one user to another. */
	public static void message(StubServer s, long from, long to, String text) {
		synchronized (s) {
			s.insert(new StubServer.Rec("PrivateMessage").put("SenderUserId", from).put("ReceipentUserId", to).put("Message", text)
					.put("DeletedBySender", false).put("DeletedByReceipent", false).put("IsRead", false).put("CreatedAt", StubServer.now()));
		}
	}

	/** The fields of every record of a class the stub holds. */
	public static List<Map<String, Object>> all(StubServer s, String cls) {
		List<Map<String, Object>> l = new ArrayList<>();
		synchronized (s) {
			for (StubServer.Rec r : s.all(cls))
				l.add(r.f);
		}
		return l;
	}
}
