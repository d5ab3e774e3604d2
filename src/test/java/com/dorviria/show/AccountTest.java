package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dorviria.show.activity.LoginActivity;
import com.dorviria.show.activity.NameActivity;
import com.dorviria.show.activity.VerifyCodeActivity;
import com.dorviria.show.buss.GlobalManager;

import stubserver.StubServer;

/** Sign-in: a phone number, the SMS code, a name; the device bound to the account. */
@RunWith(ShowTestRunner.class)
public class AccountTest {

	private StubServer server;

	@Before
	public void setUp() {
		server = ShowTestRunner.server();
	}

	@Test
	public void newNumberSignsInWithItsCodeGivesANameAndBindsTheDevice() throws Exception {
		String mobile = "13800000001";
		signIn(mobile, "Alice");
		assertEquals("Alice", GlobalManager.getNickname());
		assertEquals("Alice", server.user(mobile).getString("name"));
	}

	/** signIn, then the name the login screen asks a new user for. */
	static void signIn(String mobile, String nickname) throws Exception {
		Activity login = signIn(mobile);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(NameActivity.class.getName(), next.getComponent().getClassName());
		final Activity name = Robolectric.buildActivity(NameActivity.class, next).setup().get();
		type(name, R.id.text_nickname_input, nickname);
		name.findViewById(R.id.btn_nickname).performClick();
		waitFor(() -> name.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
	}

	@Test
	public void wrongOrEmptyCodeIsRefusedAndAnEmptyNameIsNotSent() throws Exception {
		String mobile = "13800000002";
		Intent verify = askCode(mobile);
		final Activity screen = Robolectric.buildActivity(VerifyCodeActivity.class, verify).setup().get();

		// Empty: a tip, nothing sent.
		screen.findViewById(R.id.btn_verify).performClick();
		assertEquals(screen.getString(R.string.input_verify_code), ShadowToast.getTextOfLatestToast());

		// Wrong: the server's message, still signed out.
		String code = server.verifyCode(mobile);
		type(screen, R.id.txt_reg_verify_code, code.equals("000000") ? "111111" : "000000");
		screen.findViewById(R.id.btn_verify).performClick();
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("wrong verify code", shadowOf(dialog).getMessage().toString());
		assertFalse(screen.isFinishing());
		assertFalse(GlobalManager.hasLogined());
		assertEquals(0, server.user(mobile).length());

		// An empty name is refused on the phone.
		Activity name = Robolectric.buildActivity(NameActivity.class).setup().get();
		name.findViewById(R.id.btn_nickname).performClick();
		assertEquals(name.getString(R.string.input_nickname), ShadowToast.getTextOfLatestToast());
		assertFalse(name.isFinishing());
	}

	/** Through LoginActivity and VerifyCodeActivity with the code the server sent; returns the login screen with the result handed back. */
	static Activity signIn(String mobile) throws Exception {
		StubServer server = ShowTestRunner.server();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.txt_reg_info_phone, mobile);
		login.findViewById(R.id.btn_verify).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent verify = shadowOf(login).getNextStartedActivity();
		assertEquals(VerifyCodeActivity.class.getName(), verify.getComponent().getClassName());

		final int binds = server.deviceBinds().size();
		final Activity screen = Robolectric.buildActivity(VerifyCodeActivity.class, verify).setup().get();
		type(screen, R.id.txt_reg_verify_code, server.verifyCode(mobile));
		screen.findViewById(R.id.btn_verify).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(GlobalManager.hasLogined());
		JSONObject user = server.user(mobile);
		assertEquals(user.getLong("id"), GlobalManager.getUid());
		assertEquals(mobile, GlobalManager.getMobile());
		// The device is bound to the new account.
		waitFor(() -> server.deviceBinds().size() > binds
				&& !GlobalManager.getSmsGuid(RuntimeEnvironment.getApplication()).isEmpty());
		JSONObject bind = server.deviceBinds().get(binds);
		assertEquals(GlobalManager.getUid(), bind.getLong("uid"));
		assertEquals(mobile, bind.getString("mobile"));

		shadowOf(login).receiveResult(verify, Activity.RESULT_OK, null);
		return login;
	}

	private Intent askCode(String mobile) throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.txt_reg_info_phone, mobile);
		login.findViewById(R.id.btn_verify).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertNotNull(server.verifyCode(mobile));
		return shadowOf(login).getNextStartedActivity();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

}
