/*
 * Drives the main dialing activity under Robolectric after a reset and a login as account 1001,
 * checking its tab paging, back handling, keypad, dial mode and area code dialogs, call log
 * picker, phone book, record search, menu and help screens. Every test opens the activity through
 * TestSupport.openMain and then reads widgets by id through the text, click and assertToast
 * helpers, which all work on the main field, so openMain must run before any of them. Stored
 * rates, preferences, call log rows and contacts are seeded before openMain when the screen is
 * expected to read them as it opens.
 */
package com.drarevel.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drarevel.voip.activity.AnswerActivity;
import com.drarevel.voip.activity.HowtoActivity;
import com.drarevel.voip.activity.LoginActivity;
import com.drarevel.voip.activity.MainDialActivity;
import com.drarevel.voip.activity.SettingActivity;
import com.drarevel.voip.database.FeeRateOpt;
import com.drarevel.voip.database.VoipCallLogOpt;
import com.drarevel.voip.service.PickUpService;
import com.drarevel.voip.service.ReRegisterService;
import com.drarevel.voip.util.ConstantUtil;
import com.drarevel.vos.domain.FeeRateDo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** The main screen and its three tabs: keypad, phone book, my account. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Activity under test, set by each test through openMain and read by every helper below, which
	 * throw a NullPointerException if called before it is set.
	 */
	private MainDialActivity main;

	/**
	 * Clears state left by the previous test, then logs in as 1001 with password 1234; the assert
	 * stops the test at once if that login fails, since the checks below expect this account's
	 * balance of 25.5 and its user1001 preferences.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		assertTrue(TestSupport.login("1001", "1234"));
	}

	/**
	 * Reads the text of any TextView by id, which also covers Button and EditText views.
	 */
	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the given views in order, so one call can type several keypad keys.
	 */
	private void click(int... ids) {
		for (int id : ids) {
			main.findViewById(id).performClick();
		}
	}

	/**
	 * Compares only the most recent toast with the string resource, so each check must follow the
	 * action that raised it.
	 */
	private void assertToast(int message) {
		assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabsFollowThePagerAndBackReturnsToTheFirstTabThenAsks() {
		main = TestSupport.openMain();
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		android.support.v4.view.ViewPager pager = main.findViewById(R.id.pager);
		// The pager holds one page per tab.
		assertEquals(3, pager.getAdapter().getCount());
		// Selecting a tab moves the pager and moving the pager selects the tab; both directions
		// are checked.
		tabs.setCurrentTab(2);
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		assertEquals(1, tabs.getCurrentTab());
		// Back from a later tab returns to the first tab instead of leaving.
		main.onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(0, tabs.getCurrentTab());
		// Back on the first tab asks whether to quit.
		main.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.quit_message), shadowOf(quit).getMessage().toString());
		// The negative answer dismisses the dialog; idling the main looper lets the dismissal run
		// before the checks, and the activity stays open.
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(quit.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void showsStateBalanceAndServicesAndItsMenuOpensSettingsOrSwitchesAccount() {
		main = TestSupport.openMain();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The screen posts a notification under id -65535 whose icon is R.drawable.gt.
		assertEquals(R.drawable.gt, shadowOf(nm).getNotification(-65535).icon);
		// Opening the screen must write this exact register line to the engine log.
		assertTrue(TestSupport.engineLog().contains("register 0 mvoip.example 1001 120 0"));
		// Both services are started; they are compared as sets so the test does not depend on
		// which one starts first.
		assertEquals(new HashSet<>(Arrays.asList(ReRegisterService.class.getName(), PickUpService.class.getName())),
				new HashSet<>(Arrays.asList(shadowOf(main).getNextStartedService().getComponent().getClassName(),
						shadowOf(main).getNextStartedService().getComponent().getClassName())));
		// The balance shown comes from the login result, 25.5.
		assertEquals("25.5", text(R.id.current_balance));
		RoboMenu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		// The settings item only starts SettingActivity, while switching account starts
		// LoginActivity and also finishes this activity.
		main.onOptionsItemSelected(menu.findItem(R.id.setting_item));
		assertEquals(SettingActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		main.onOptionsItemSelected(menu.findItem(R.id.switch_account));
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void resumingRefreshesTheBalanceFromTheServer() {
		// Each AsyncTask runs on its own real thread, kept in this list so the test can interrupt
		// it.
		List<Thread> tasks = new CopyOnWriteArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread thread = new Thread(task);
			tasks.add(thread);
			thread.start();
		});
		// A stored balance of 0 makes the later change to the server's 25.5 visible.
		RuntimeEnvironment.getApplication().getSharedPreferences("user1001", 0).edit().putFloat("money", 0f).commit();
		main = TestSupport.openMain();
		assertEquals("0.0", text(R.id.current_balance));
		// the task waits a minute before it asks the server: cut the wait short
		tasks.forEach(Thread::interrupt);
		// Polls until the background result reaches the balance field.
		TestSupport.waitUntil(() -> "25.5".equals(text(R.id.current_balance)));
	}

	@Test
	public void keypadTypesDeletesAndClears() {
		main = TestSupport.openMain();
		// Each key appends its character: 1, 2, 0, * and # give 120*#.
		click(R.id.one, R.id.two, R.id.zero, R.id.star, R.id.pound);
		assertEquals("120*#", text(R.id.dialNumber));
		// A click removes the last character, while a long click clears the whole field.
		click(R.id.deleteNum);
		assertEquals("120*", text(R.id.dialNumber));
		main.findViewById(R.id.deleteNum).performLongClick();
		assertEquals("", text(R.id.dialNumber));
		// Calling with an empty field only shows a toast.
		click(R.id.call_btn);
		assertToast(R.string.dial_fail_message2);
	}

	@Test
	public void keypadShowsTheStoredRateOfTheDialModeRoundedUp() {
		// The German locale would usually format a decimal comma; the expected 0.07 and 0.07/min
		// show the fee is written with a dot anyway.
		Locale.setDefault(Locale.GERMANY);
		FeeRateDo rate = new FeeRateDo();
		rate.setAreacode("992282");
		rate.setLocation("KOREA");
		rate.setFee(0.0625);
		// Stores one rate for group 2240, the group the login returned.
		new FeeRateOpt(RuntimeEnvironment.getApplication()).saveFeeRate(Arrays.asList(rate), 2240);
		// Dial mode 1 is stored before the screen opens, so the screen reads it at start.
		RuntimeEnvironment.getApplication().getSharedPreferences("user1001", 0)
				.edit().putInt("dialMode", 1).commit();
		main = TestSupport.openMain();
		// The code field shows 82 from the stored 992282; the fee 0.0625 is rounded up to 0.07,
		// and the minutes are the balance over it, 25.5 / 0.07 = 364.28, shown as 364.
		assertEquals("82", text(R.id.strareacode));
		assertEquals("KOREA", text(R.id.areaInfo));
		assertEquals("0.07/min   364mins", text(R.id.feeInfo));
		// The flag drawable matches the location, KOREA giving R.drawable.korea.
		assertEquals(R.drawable.korea,
				shadowOf(((ImageView) main.findViewById(R.id.areaphoto)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void accessNumberModeCallsTheAccessNumberAndLogsTheCall() {
		RuntimeEnvironment.getApplication().getSharedPreferences("user1001", 0)
				.edit().putInt("dialMode", 1).commit();
		main = TestSupport.openMain();
		// In dial mode 1 the call goes to the defaultdid number, then a comma, the area code 82,
		// the typed 105 and a # encoded as %23.
		click(R.id.one, R.id.zero, R.id.five);
		click(R.id.call_btn);
		Intent call = TestSupport.nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + main.getString(R.string.defaultdid) + ",82105%23", call.getData().toString());
		// Only the typed number, not the whole dial string, is logged for account 1001, with type
		// 2.
		Cursor log = new VoipCallLogOpt(main).queryCallLog("1001");
		assertTrue(log.moveToFirst());
		assertEquals("105", log.getString(log.getColumnIndex("number")));
		assertEquals(2, log.getInt(log.getColumnIndex("type")));
		log.close();
	}

	@Test
	public void dialModeAndAreaCodeDialogsStoreTheChoice() {
		main = TestSupport.openMain();
		click(R.id.dialMode);
		// Picking mode 2 shows its label from dialModeArray, empties the area code field and
		// stores the index 2 in the user's preferences.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		String[] modes = main.getResources().getStringArray(R.array.dialModeArray);
		assertEquals(modes[2], text(R.id.dialMode));
		assertEquals("", text(R.id.strareacode));
		assertEquals(2, main.getSharedPreferences("user1001", 0).getInt("dialMode", 0));
		click(R.id.strareacode);
		// Entry 1 of the area code list gives 81, which goes to the field, to
		// ConstantUtil.areacode and to the user's preferences.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("81", text(R.id.strareacode));
		assertEquals("81", ConstantUtil.areacode);
		assertEquals("81", main.getSharedPreferences("user1001", 0).getString("areacode", null));
	}

	@Test
	public void callLogDialogListsThisAccountsNumbersAndFillsThePickedOne() {
		VoipCallLogOpt calls = new VoipCallLogOpt(RuntimeEnvironment.getApplication());
		// Two rows for 1001 and one for 1002; the dates 1000 and 2000 decide the order of the 1001
		// rows.
		String[][] rows = { { "1001", "0311112222", "1000", "1" }, { "1001", "0322223333", "2000", "2" },
				{ "1002", "0333334444", "3000", "2" } };
		for (String[] row : rows) {
			ContentValues cv = new ContentValues();
			cv.put("display_name", "");
			cv.put("account", row[0]);
			cv.put("number", row[1]);
			cv.put("date", Long.parseLong(row[2]));
			cv.put("type", Integer.parseInt(row[3]));
			calls.saveCallLog(cv);
		}
		main = TestSupport.openMain();
		click(R.id.getcalllog);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// Only this account's two rows are listed, and the later one, with date 2000, comes first.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Each row carries a drawable at the right end of its second text line.
		assertNotNull(((TextView) row.findViewById(android.R.id.text2)).getCompoundDrawables()[2]);
		// Picking a row fills the dial field with its number.
		shadowOf(dialog).clickOnItem(0);
		assertEquals("0322223333", text(R.id.dialNumber));
	}

	@Test
	public void phoneBookFiltersContactsAndPutsTheCleanNumberInTheDialField() {
		// Three contacts, one of them with an empty name.
		TestSupport.addContact("Alice Park", "+82 10-1234-5678");
		TestSupport.addContact("Bob Lee", "010-555-1234");
		TestSupport.addContact("", "0999");
		main = TestSupport.openMain();
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		ListView contacts = main.findViewById(R.id.contacts);
		// Contacts load in the background, so the count is polled; the nameless contact is left
		// out, leaving 2 of 3.
		TestSupport.waitUntil(() -> contacts.getAdapter().getCount() == 2);
		((EditText) main.findViewById(R.id.contact_name)).setText("ali");
		TestSupport.waitUntil(() -> contacts.getAdapter().getCount() == 1);
		View row = contacts.getAdapter().getView(0, null, contacts);
		assertEquals("Alice Park", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		// Tapping the row's photo2 view strips the plus sign, spaces and dashes, so +82
		// 10-1234-5678 becomes 821012345678, and switches back to the keypad tab.
		row.findViewById(R.id.photo2).performClick();
		assertEquals("821012345678", text(R.id.dialNumber));
		assertEquals(0, tabs.getCurrentTab());
	}

	@Test
	public void recordSearchChecksTheDatesThenListsTheRecords() {
		main = TestSupport.openMain();
		// The account tab shows the logged-in account and the same 25.5 balance.
		assertEquals("1001", text(R.id.current_account));
		assertEquals("25.5", text(R.id.user_money));
		Button start = main.findViewById(R.id.startdate);
		Button end = main.findViewById(R.id.enddate);
		// Each of the next searches breaks one date rule and gets its own toast: no dates, no end
		// date, an end before the start, an end of tomorrow, and a span from 11-01 to 11-17, while
		// 11-01 to 11-16 is searched.
		click(R.id.searchRecords);
		assertToast(R.string.date_error_message2);
		start.setText("2026-11-12");
		click(R.id.searchRecords);
		assertToast(R.string.date_error_message3);
		end.setText("2026-11-11");
		click(R.id.searchRecords);
		assertToast(R.string.date_error_message4);
		end.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)));
		click(R.id.searchRecords);
		assertToast(R.string.date_error_message5);
		start.setText("2026-11-01");
		end.setText("2026-11-17");
		click(R.id.searchRecords);
		assertToast(R.string.date_error_message6);
		end.setText("2026-11-16");
		click(R.id.searchRecords);
		ListView records = main.findViewById(R.id.records);
		// Records load in the background, and the list becomes visible only once they arrive.
		TestSupport.waitUntil(() -> records.getVisibility() == View.VISIBLE);
		assertEquals(3, records.getAdapter().getCount());
		View row = records.getAdapter().getView(0, null, records);
		// The first row shows the called number, the time of day and the duration in minutes and
		// seconds.
		assertEquals("8210234567", ((TextView) row.findViewById(R.id.calledNumber)).getText().toString());
		assertEquals("09:15:00", ((TextView) row.findViewById(R.id.callingTime)).getText().toString());
		assertEquals("2分5秒", ((TextView) row.findViewById(R.id.callingDuration)).getText().toString());
		// A range with no records ends in record_message1, and an unreachable server ends in
		// record_message2.
		start.setText("2026-10-01");
		end.setText("2026-10-02");
		click(R.id.searchRecords);
		TestSupport.waitForToast(R.string.record_message1);
		TestSupport.serverDown();
		click(R.id.searchRecords);
		TestSupport.waitForToast(R.string.record_message2);
		// When unregistered, the search shows record_message3 in a dialog rather than a toast.
		ConstantUtil.isRegister = false;
		click(R.id.searchRecords);
		assertEquals(main.getString(R.string.record_message3),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void keypadOpensSettingsAndHelpWhoseQuestionOpensItsAnswer() {
		main = TestSupport.openMain();
		// The keypad's settings button starts SettingActivity.
		click(R.id.setting_btn);
		assertEquals(SettingActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		click(R.id.howto);
		// The help screen is built from the intent the click started and lists one row per
		// howtoarray entry.
		HowtoActivity howto = Robolectric.buildActivity(HowtoActivity.class, TestSupport.nextStarted()).setup().get();
		ListView questions = howto.findViewById(R.id.howto_list);
		String[] asked = main.getResources().getStringArray(R.array.howtoarray);
		assertEquals(asked.length, questions.getAdapter().getCount());
		// Clicking question 4 starts the answer screen with that question text in the question
		// extra.
		shadowOf(questions).performItemClick(4);
		Intent open = TestSupport.nextStarted();
		assertEquals(asked[4], open.getStringExtra("question"));
		AnswerActivity answer = Robolectric.buildActivity(AnswerActivity.class, open).setup().get();
		assertEquals(asked[4], ((TextView) answer.findViewById(R.id.question)).getText().toString());
		Spanned text = (Spanned) ((TextView) answer.findViewById(R.id.answer)).getText();
		// The answer text carries exactly one colored span, from 503 to 542.
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(503, text.getSpanStart(spans[0]));
		assertEquals(542, text.getSpanEnd(spans[0]));
	}
}
