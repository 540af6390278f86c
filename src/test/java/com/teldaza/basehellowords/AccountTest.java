package com.teldaza.basehellowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaza.basehellowords.activity.CheckPointsActivity;
import com.teldaza.basehellowords.activity.CourseCategoryActivity;
import com.teldaza.basehellowords.activity.CourseSelectActivity;
import com.teldaza.basehellowords.activity.GuestRegisterActivity;
import com.teldaza.basehellowords.activity.LoginActivity;
import com.teldaza.basehellowords.activity.RegisterActivity;
import com.teldaza.basehellowords.activity.SettingActivity;
import com.teldaza.basehellowords.activity.WordPracticeActivity;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.utils.UserInfoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.server.Server;

/** The account jobs, each from the app's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private static final String COURSE = "Greetings and People";

	private static String newEmail() {
		return "user" + System.nanoTime() + "@mail.example";
	}

	private static UserInfoUtil stored() {
		return UserInfoUtil.getInstance(RuntimeEnvironment.getApplication());
	}

	private static List<Class<?>> screens(Host host) {
		List<Class<?>> out = new ArrayList<>();
		host.open.forEach(c -> out.add(c.get().getClass()));
		return out;
	}

	private static String text(Activity a, int id) {
		return String.valueOf(((TextView) a.findViewById(id)).getText());
	}

	private static String error(Activity a, int id) {
		return String.valueOf(((EditText) a.findViewById(id)).getError());
	}

	/** The user allows the phone-state permission, then taps the guest button. */
	private static void guestLogin(Host host) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		host.top().findViewById(R.id.guest_btn_now).performClick();
	}

	/** From the category list to the first course's check points. */
	private static CheckPointsActivity firstCourse(Host host) {
		Flows.tapRow(host, (ListView) host.until(CourseCategoryActivity.class).findViewById(R.id.course_list_select), 0);
		Flows.tapRow(host, (ListView) host.until(CourseSelectActivity.class).findViewById(R.id.course_list_select), 0);
		CheckPointsActivity points = host.until(CheckPointsActivity.class);
		host.run(1000);
		return points;
	}

	/** The course screen's settings button, then the exit button. */
	private static LoginActivity logOut(Host host) {
		host.top().findViewById(R.id.topbar_right_settings).performClick();
		host.until(SettingActivity.class).findViewById(R.id.setting_exit).performClick();
		LoginActivity login = host.until(LoginActivity.class);
		host.run(200);
		return login;
	}

	/** Fills the register form on the top screen (RegisterActivity or GuestRegisterActivity) and submits. */
	private static void register(Host host, String email, String pwd, String rePwd) {
		Activity reg = host.top();
		((EditText) reg.findViewById(R.id.username_edt)).setText(email);
		((EditText) reg.findViewById(R.id.pwd_edt)).setText(pwd);
		((EditText) reg.findViewById(R.id.pwd_re_edt)).setText(rePwd);
		reg.findViewById(R.id.reg_btn_submit).performClick();
	}

	private static RegisterActivity openRegister(Host host) {
		host.top().findViewById(R.id.reg_btn_now).performClick();
		return host.until(RegisterActivity.class);
	}

	@Test
	public void loginStoresTheUserAndOpensCategories() throws Exception {
		Host host = Host.launch();
		Flows.signIn(host);
		assertEquals(Flows.EMAIL, stored().getEmail());
		assertEquals(1, stored().getIsGuest());
		assertTrue(stored().getSignStatus());
		assertFalse(screens(host).contains(LoginActivity.class));
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		Host host = Host.launch();
		LoginActivity login = Flows.toLogin(host);
		int sent = Server.requestLog().size();
		Flows.login(host, "", "");
		assertEquals(login.getString(R.string.email_isnull), error(login, R.id.username_edt));
		assertEquals(login.getString(R.string.pwd_isnull), error(login, R.id.pwd_edt));
		host.run(500);
		assertFalse(Server.requestLog().subList(sent, Server.requestLog().size()).contains("wordpass/user/login"));

		Flows.login(host, Flows.EMAIL, "wrong-password");
		host.run(1000);
		assertEquals("Wrong password.", error(login, R.id.username_edt));
		assertEquals(login, host.top());
		assertNull(stored().getUid());
	}

	@Test
	public void guestLogsInAndCreatesAProfileOnTheCheckPoints() throws Exception {
		Host host = Host.launch();
		Flows.toLogin(host);
		guestLogin(host);
		host.until(CourseCategoryActivity.class);
		String uid = stored().getUid();
		assertEquals(0, stored().getIsGuest());
		assertEquals(uid, SharedPreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).getSharedKey("touristId", null));
		assertTrue(stored().getEmail().endsWith("@guest.vocabapp.example"));

		CheckPointsActivity points = firstCourse(host);
		View create = points.findViewById(R.id.word_parctice_create_profile);
		assertEquals(View.VISIBLE, create.getVisibility());
		create.performClick();
		host.until(GuestRegisterActivity.class);
		String email = newEmail();
		register(host, email, "secret1", "secret1");
		host.until(CheckPointsActivity.class);
		host.run(1000);
		assertEquals(View.GONE, create.getVisibility());
		assertEquals(View.VISIBLE, points.findViewById(R.id.word_parctice_recode_lin).getVisibility());
		assertEquals(COURSE, text(points, R.id.topbar_center_txt));
		assertEquals(uid, stored().getUid());
		assertEquals(email, stored().getEmail());
		assertEquals(1, stored().getIsGuest());
	}

	@Test
	public void sameDeviceGetsItsGuestBackAtPracticeAndCreatesAProfileThere() throws Exception {
		Host host = Host.launch();
		Flows.toLogin(host);
		guestLogin(host);
		firstCourse(host);
		String uid = stored().getUid();
		logOut(host);
		guestLogin(host);
		WordPracticeActivity practice = host.until(WordPracticeActivity.class);
		host.run(1000);
		assertEquals(uid, stored().getUid());
		View create = practice.findViewById(R.id.word_parctice_create_profile_lin);
		assertEquals(View.VISIBLE, create.getVisibility());

		practice.findViewById(R.id.word_parctice_create_profile).performClick();
		host.until(GuestRegisterActivity.class);
		register(host, newEmail(), "secret1", "secret1");
		host.until(WordPracticeActivity.class);
		host.run(1000);
		assertEquals(View.GONE, create.getVisibility());
		assertEquals(COURSE, text(practice, R.id.topbar_center_txt));
		assertEquals(uid, stored().getUid());
	}

	@Test
	public void registerShowsTheServerTextRefusesAKnownEmailAndOpensCategories() throws Exception {
		Host host = Host.launch();
		Flows.toLogin(host);
		RegisterActivity reg = openRegister(host);
		host.run(500);
		assertEquals("Register to keep your progress on every device.", text(reg, R.id.login_now_txt));

		register(host, Flows.EMAIL, "secret1", "secret2");
		assertEquals(reg.getString(R.string.pwd_error_different), error(reg, R.id.pwd_re_edt));
		register(host, Flows.EMAIL, "secret1", "secret1");
		host.run(1000);
		assertEquals("This email is already registered.", error(reg, R.id.username_edt));

		String email = newEmail();
		register(host, email, "secret1", "secret1");
		host.until(CourseCategoryActivity.class);
		assertEquals(email, stored().getEmail());
		assertFalse(screens(host).contains(LoginActivity.class));
		assertFalse(screens(host).contains(RegisterActivity.class));
	}

	@Test
	public void registeringAfterAGuestLogsOutLeavesNoGuestButton() throws Exception {
		Host host = Host.launch();
		Flows.toLogin(host);
		guestLogin(host);
		firstCourse(host);
		logOut(host);
		openRegister(host);
		register(host, newEmail(), "secret1", "secret1");
		CheckPointsActivity points = firstCourse(host);
		assertEquals(View.GONE, points.findViewById(R.id.word_parctice_create_profile).getVisibility());
		assertEquals(View.VISIBLE, points.findViewById(R.id.word_parctice_recode_lin).getVisibility());
	}

	@Test
	public void forgotPasswordToastsTheServersAnswer() throws Exception {
		Host host = Host.launch();
		LoginActivity login = Flows.toLogin(host);
		login.findViewById(R.id.forget_pwd_txt).performClick();
		assertEquals(login.getString(R.string.email_isnull), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.username_edt)).setText(Flows.EMAIL);
		login.findViewById(R.id.forget_pwd_txt).performClick();
		host.run(1000);
		assertEquals("A link to reset your password has been sent to " + Flows.EMAIL + ".", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.username_edt)).setText(newEmail());
		login.findViewById(R.id.forget_pwd_txt).performClick();
		host.run(1000);
		assertEquals("This email is not registered.", ShadowToast.getTextOfLatestToast());
	}

	/** Also the saved-course branch of login: the demo user comes back at the course it chose. */
	@Test
	public void logOutClosesEveryScreenAndEachUserSeesOwnData() throws Exception {
		Host host = Host.launch();
		Flows.openCourse(host, 1, 0);
		LoginActivity login = logOut(host);
		assertEquals(Collections.singletonList(LoginActivity.class), screens(host));
		assertNull(stored().getUid());
		assertFalse(stored().getSignStatus());
		assertEquals(Flows.EMAIL, text(login, R.id.username_edt));

		String email = newEmail();
		openRegister(host);
		register(host, email, "secret1", "secret1");
		CheckPointsActivity points = firstCourse(host);
		assertEquals(email.substring(0, email.indexOf('@')), text(points, R.id.word_parctice_nikename));
		logOut(host);
		Flows.login(host, Flows.EMAIL, Flows.PASSWORD);
		WordPracticeActivity practice = host.until(WordPracticeActivity.class);
		assertEquals("Getting Around", text(practice, R.id.topbar_center_txt));
		assertEquals("Demo", text(practice, R.id.word_parctice_nikename));
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		Host host = Host.launch();
		LoginActivity login = Flows.toLogin(host);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(login.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		host.run(2500);
		login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		host.run(1000);
		assertEquals(login, host.top());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		host.follow();
		assertTrue(host.open.isEmpty());
	}
}
