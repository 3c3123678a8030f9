/*
 * Drives the login, registration, forgot-password and logout screens against the stub server and
 * checks what each answer shows. Tests read the shared managers (session, settings, messages,
 * friends) and the local database to see results. Screens started from one another are rebuilt
 * from the queued intents. `expectDialog` dismisses every dialog it matches, so several expected
 * dialogs can follow one another.
 */
package com.lannora.watersporter.views.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.businesslogic.managers.FriendsManager;
import com.lannora.businesslogic.managers.MessageManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.R;
import com.lannora.watersporter.StubTest;
import com.lannora.watersporter.views.menu.MenuActivity;
import com.lannora.watersporter.views.settings.UserSettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends StubTest {

	/**
	 * Builds a focused login screen and returns only after its startup user request has answered.
	 */
	private LoginActivity login() {
		// LannoraActivity's first getUser answers before anything is typed
		Object first = SessionManager.getSharedObject().user;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().windowFocusChanged(true).get();
		// Compares references, not fields, so an answer that is again an anonymous user still ends
		// the wait.
		waitFor(() -> SessionManager.getSharedObject().user != first);
		return login;
	}

	/** The next activity the given one started of that class, skipping others. */
	private static Intent started(Activity from, Class<?> type) {
		// Each call takes intents off the queue and drops non-matching ones, including those with
		// no component. A later call never sees an intent an earlier call passed over.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
				return i;
		return null;
	}

	/**
	 * Waits for a showing alert with exactly this text, then dismisses it. The next call therefore
	 * needs a new dialog, even when the text is the same, as with the two wrong-password checks.
	 */
	private void expectDialog(int message) {
		String text = context.getString(message);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	private void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Counts rows through the app's own database helper, so it sees what the managers stored.
	 */
	private long rows(String table) {
		SQLiteDatabase db = DatabaseManager.getSharedObject(context).getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, table);
	}

	@Test
	public void savedLoginOpensMenuAndStartsPolling() {
		saveLogin("ann@example.com", "sail4ever");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A role above 0 marks a logged-in user; 0 is the anonymous one checked elsewhere.
		waitFor(() -> SessionManager.getSharedObject().user.RoleId > 0);
		assertEquals("Ann", SessionManager.getSharedObject().user.UserName);
		waitFor(() -> started(login, MenuActivity.class) != null);
		assertTrue(login.isFinishing());
		// A second login screen, opened while the session is active, finishes at once.
		assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());

		// Creating the service starts polling; the stub data holds four messages and four friends,
		// and the test waits for both.
		ServiceController<LannoraService> service = Robolectric.buildService(LannoraService.class).create();
		waitFor(() -> MessageManager.getSharedObject(context).messages.size() == 4
				&& FriendsManager.getSharedObject(context).friends.size() == 4);
		service.destroy();
	}

	@Test
	public void typedLoginAnswersShowTheirDialogs() {
		LoginActivity login = login();
		type(login, R.id.txtEmail, "dirk@example.com");
		type(login, R.id.txtPassword, "pending1");
		login.findViewById(R.id.btnLogin).performClick();
		expectDialog(R.string.account_not_confirmed);

		type(login, R.id.txtEmail, "nobody@example.com");
		login.findViewById(R.id.btnLogin).performClick();
		expectDialog(R.string.incorrect_email);

		// a wrong password, sent with Enter
		type(login, R.id.txtEmail, "ann@example.com");
		EditText password = (EditText) login.findViewById(R.id.txtPassword);
		password.setText("sail5ever");
		// IME_NULL with an Enter key-up event takes the keyboard path instead of the button.
		login.onEditorAction(password, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		expectDialog(R.string.incorrect_password);
		// one with an ampersand reaches the server as it was typed
		type(login, R.id.txtPassword, "sail&4ever");
		login.findViewById(R.id.btnLogin).performClick();
		expectDialog(R.string.incorrect_password);

		// An empty e-mail still goes through and gives the same dialog as an unknown one.
		type(login, R.id.txtEmail, "");
		login.findViewById(R.id.btnLogin).performClick();
		expectDialog(R.string.incorrect_email);
		type(login, R.id.txtEmail, "ann@example.com");
		type(login, R.id.txtPassword, "");
		login.findViewById(R.id.btnLogin).performClick();
		expectDialog(R.string.incorrect_password);

		// no answer at all
		stub.stop();
		type(login, R.id.txtPassword, "sail4ever");
		login.findViewById(R.id.btnLogin).performClick();
		expectDialog(R.string.error_occured_request);
		assertEquals(0, SessionManager.getSharedObject().user.RoleId);
		assertEquals(null, started(login, MenuActivity.class));
		// The test ends with a running stub on the same data file again.
		stub = stubs.StubServer.start(0, "stubs/data.xml"); // for stopStub
	}

	@Test
	public void offlineShowsNoConnectionAndSkipOpensMenu() {
		saveLogin("ann@example.com", "sail4ever");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline before the login screen is built.
		shadowOf(cm).setActiveNetworkInfo(null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		expectDialog(R.string.no_network_connection);

		login.findViewById(R.id.skipLogin).performClick();
		assertTrue(started(login, MenuActivity.class) != null);
	}

	@Test
	public void registerFromTermsThenLogin() {
		LoginActivity login = login();
		// The register button needs the terms URL, so the test waits for settings to load first.
		waitFor(() -> SettingsManager.getSharedObject().TermsOfUseUrl != null);
		login.findViewById(R.id.btnRegister).performClick();
		TermsConditionActivity terms = Robolectric.buildActivity(TermsConditionActivity.class,
				started(login, TermsConditionActivity.class)).setup().get();
		// The terms page loads the stub's address with "/terms.html" added.
		assertEquals(stub.address() + "/terms.html",
				shadowOf((WebView) terms.findViewById(R.id.termswebview)).getLastLoadedUrl());
		terms.findViewById(R.id.btnaccepttermscondition).performClick();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
				started(terms, RegisterActivity.class)).setup().get();

		type(register, R.id.txtnickname_register, "Hank");
		type(register, R.id.txtemail_register, "hank@example.com");
		type(register, R.id.txtpassword_register, "hank2025");
		type(register, R.id.txt_r_password_register, "hank2025");
		register.findViewById(R.id.btnSaveRecords_register).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && context.getString(R.string.Registered_successfully)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// Confirming the success dialog queues the start of the login screen; idling the main
		// looper runs it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// the login screen holds what was typed; the new account exists, not yet confirmed
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, started(register, LoginActivity.class))
				.setup().windowFocusChanged(true).get();
		// A hidden progress bar means the new screen's startup request is done, so the click below
		// is not mixed up with it.
		waitFor(() -> again.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("hank@example.com", ((TextView) again.findViewById(R.id.txtEmail)).getText().toString());
		again.findViewById(R.id.btnLogin).performClick();
		expectDialog(R.string.account_not_confirmed);
		// The stub records the mails it sent as "address: subject".
		assertTrue(stub.mails().contains("hank@example.com: Confirm your account"));
	}

	@Test
	public void registerRulesShowTheirToastsAndARefusalItsDialog() {
		login();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each row holds nickname, e-mail, password, repeated password and the name of the
		// expected string resource. Each row breaks one rule, such as a missing e-mail, unequal
		// passwords, a short password, a bad address or a password without digits.
		String[][] cases = {
				{ "Hank", "", "hank2025", "hank2025", "fill_fields" },
				{ "Hank", "hank@example.com", "hank2025", "hank2026", "Verify_password" },
				{ "Hank", "hank@example.com", "hank1", "hank1", "Password_length" },
				{ "Hank", "hank@example", "hank2025", "hank2025", "Invalid_EmailID" },
				{ "Hank", "hank@example.com", "hankhank", "hankhank", "Password_Alphanumeric" } };
		for (String[] c : cases) {
			type(register, R.id.txtnickname_register, c[0]);
			type(register, R.id.txtemail_register, c[1]);
			type(register, R.id.txtpassword_register, c[2]);
			type(register, R.id.txt_r_password_register, c[3]);
			register.findViewById(R.id.btnSaveRecords_register).performClick();
			// The expected toast is looked up by the resource name in c[4]. That name is also the
			// failure message, so a failure shows which case broke.
			assertEquals(c[4], context.getString(context.getResources().getIdentifier(c[4], "string", context.getPackageName())),
					ShadowToast.getTextOfLatestToast());
		}

		// a used e-mail: the server refuses (708), which reaches every listener on the main thread
		List<String> seen = new ArrayList<>();
		ServerManager.getSharedObject().listeners.add(new ServerListener() {
			public void RequestReturned(ServerRequest r) {}
			public void RequestLoading() {}
			public void RequestFailed(ServerRequest r) {
				// Records method, return code and whether the callback ran on the main looper, all
				// in one string.
				seen.add(r.methodName + " " + r.returnCode + " " + (Looper.myLooper() == Looper.getMainLooper()));
			}
		});
		type(register, R.id.txtemail_register, "bob@example.com");
		type(register, R.id.txtpassword_register, "bob12345");
		type(register, R.id.txt_r_password_register, "bob12345");
		register.findViewById(R.id.btnSaveRecords_register).performClick();
		expectDialog(R.string.error_occured_request);
		// Exactly one failure must be reported: a repeat or an off-thread call would change the
		// list.
		assertEquals(List.of("joinUser 708 true"), seen);
		// After a refusal the save button is enabled again, so the user can retry.
		assertTrue(register.findViewById(R.id.btnSaveRecords_register).isEnabled());
	}

	@Test
	public void forgotPasswordMailsTheTypedAddress() {
		LoginActivity login = login();
		login.findViewById(R.id.btnForgotPassword).performClick();
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
				started(login, ForgotPasswordActivity.class)).setup().get();
		type(forgot, R.id.txtforgotpasswordemail, "bob@example.com");
		forgot.findViewById(R.id.btnforgotpasswordsubmit).performClick();
		// The progress dialog shows while the request runs and is gone once the server has
		// answered.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(List.of("bob@example.com: Your password"), stub.mails());
	}

	@Test
	public void logoutClearsSessionSettingsAndStoredData() {
		saveLogin("ann@example.com", "sail4ever");
		Robolectric.buildActivity(MenuActivity.class).setup();
		// Opening the menu with a saved login fills the session and the MenuOption table.
		waitFor(() -> SessionManager.getSharedObject().user.RoleId > 0 && rows("MenuOption") > 0);
		MessageManager.getSharedObject(context).startUpdating();
		FriendsManager.getSharedObject(context).startUpdating();
		ServiceController<LannoraService> service = Robolectric.buildService(LannoraService.class).create();
		// Both updaters plus the service fill the Messages and Friends tables with the stub's four
		// rows each.
		waitFor(() -> rows("Messages") == 4 && rows("Friends") == 4);

		UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		settings.findViewById(R.id.buttonLogout).performClick();
		// Keeps the user object the logout set, to detect its replacement later.
		Object blank = SessionManager.getSharedObject().user;
		assertEquals(0, SessionManager.getSharedObject().user.RoleId);
		// The stored credentials are overwritten with empty strings, not removed; with a null
		// default, a removed key would read as null.
		assertEquals("", context.getSharedPreferences(SettingsManager.PREFS_NAME, 0).getString("email", null));
		assertEquals("", context.getSharedPreferences(SettingsManager.PREFS_NAME, 0).getString("password", null));
		assertEquals(0, rows("Messages") + rows("Friends") + rows("MenuOption"));
		assertTrue(started(settings, LoginActivity.class) != null);
		// the logout's getUser answers for nobody: the session user stays anonymous
		waitFor(() -> SessionManager.getSharedObject().user != blank);
		assertEquals(0, SessionManager.getSharedObject().user.RoleId);
		service.destroy();
	}
}
