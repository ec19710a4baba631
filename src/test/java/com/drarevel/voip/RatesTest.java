/*
 * Checks the rates list screen: its first opening downloads the account's rate group and stores
 * it, later openings read the stored table even with the server down, the filter field narrows the
 * list, and a picked rate is sent back to the keypad. Each test logs in as 1001, whose rate group
 * is 2240, and opens RatesInfoActivity with a dialMode extra. The list is a ListFragment placed in
 * R.id.content and loads in the background, so counts are polled with waitUntil before rows are
 * read.
 */
package com.drarevel.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarevel.voip.activity.MainDialActivity;
import com.drarevel.voip.activity.RatesInfoActivity;
import com.drarevel.vos.domain.FeeRateDo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RatesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.login("1001", "1234");
	}

	/**
	 * Looks the rates ListFragment up again on each call from the activity's R.id.content.
	 */
	private static ListFragment rates(RatesInfoActivity activity) {
		return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/**
	 * Builds the activity through its whole start lifecycle with the dial mode as an extra.
	 */
	private static RatesInfoActivity open(int dialMode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatesInfoActivity.class);
		return Robolectric.buildActivity(RatesInfoActivity.class, intent.putExtra("dialMode", dialMode)).setup().get();
	}

	@Test
	public void firstOpeningDownloadsAndStoresTheRatesLaterOnesReadTheTableAndUpdateAsksTheServer() {
		RatesInfoActivity first = open(0);
		ListAdapter list = rates(first).getListAdapter();
		// Nine rates show for mode 0 once the download arrives.
		TestSupport.waitUntil(() -> list.getCount() == 9);
		View row = list.getView(0, null, rates(first).getListView());
		// A row shows the code 82, the location and the fee per minute, with full-width colons in
		// the labels.
		assertEquals("CC：82", ((TextView) row.findViewById(R.id.areaCode)).getText().toString());
		assertEquals("CN：KOREA", ((TextView) row.findViewById(R.id.location)).getText().toString());
		assertEquals("0.05/min", ((TextView) row.findViewById(R.id.feerate)).getText().toString());
		assertEquals(R.drawable.korea,
				shadowOf(((ImageView) row.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
		TestSupport.waitForToast(R.string.fee_download_success);
		// A successful download marks the group as stored under a default preference key named
		// after its id, 2240.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("2240", false));

		// With the server down, mode 2 still lists 9 rates, so they come from the stored table;
		// every code starts with 9911 and the first is CHINA.
		TestSupport.serverDown();
		RatesInfoActivity later = open(2);
		ListAdapter stored = rates(later).getListAdapter();
		assertEquals(9, stored.getCount());
		for (int i = 0; i < stored.getCount(); i++) {
			assertTrue(((FeeRateDo) stored.getItem(i)).getAreacode().startsWith("9911"));
		}
		assertEquals("CHINA", ((FeeRateDo) stored.getItem(0)).getLocation());

		RoboMenu menu = new RoboMenu(later);
		// The fragment's first menu item asks the server for an update; with the server down it
		// fails, the list stays visible and keeps its 9 rows.
		rates(later).onCreateOptionsMenu(menu, later.getMenuInflater());
		((RoboMenuItem) menu.getItem(0)).click();
		TestSupport.waitForToast(R.string.fee_fail);
		assertEquals(View.VISIBLE, ((View) rates(later).getListView().getParent()).getVisibility());
		assertEquals(9, stored.getCount());
	}

	@Test
	public void filterMatchesTheStartOfTheCodeOrOfTheName() {
		RatesInfoActivity activity = open(0);
		ListAdapter list = rates(activity).getListAdapter();
		TestSupport.waitUntil(() -> list.getCount() == 9);
		EditText filter = activity.findViewById(R.id.filtertext);
		// 8 matches five rates by the start of the code, u matches USA and UNITED KINGDOM by the
		// start of the name regardless of case, and an empty filter restores all 9.
		filter.setText("8");
		TestSupport.waitUntil(() -> list.getCount() == 5);
		filter.setText("u");
		TestSupport.waitUntil(() -> list.getCount() == 2);
		assertEquals("USA", ((FeeRateDo) list.getItem(0)).getLocation());
		assertEquals("UNITED KINGDOM", ((FeeRateDo) list.getItem(1)).getLocation());
		filter.setText("");
		TestSupport.waitUntil(() -> list.getCount() == 9);
	}

	@Test
	public void pickedRateSetsRateMinutesAndFlagOnTheKeypad() {
		// The German locale is set so the fee can be checked for a dot decimal.
		Locale.setDefault(Locale.GERMANY);
		MainDialActivity main = TestSupport.openMain();
		main.findViewById(R.id.areaInfo).performClick();
		// Tapping the location starts the rates screen for a result, and that same intent builds
		// the screen here.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		RatesInfoActivity activity = Robolectric.buildActivity(RatesInfoActivity.class, request.intent).setup().get();
		ListAdapter list = rates(activity).getListAdapter();
		TestSupport.waitUntil(() -> list.getCount() == 9);
		// Picking row 3 finishes the rates screen, and its result code and intent are handed back
		// to the keypad.
		shadowOf(rates(activity).getListView()).performItemClick(3);
		assertTrue(activity.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(activity).getResultCode(),
				shadowOf(activity).getResultIntent());
		assertEquals("HONG KONG", ((TextView) main.findViewById(R.id.areaInfo)).getText().toString());
		assertEquals("852", ((TextView) main.findViewById(R.id.strareacode)).getText().toString());
		// Minutes are the balance over the fee, 25.5 / 0.04 truncated to 637; this path labels the
		// units in Chinese.
		assertEquals("0.04/分 " + (int) (25.5f / 0.04) + "分钟",
				((TextView) main.findViewById(R.id.feeInfo)).getText().toString());
		assertEquals(R.drawable.hong_kong,
				shadowOf(((ImageView) main.findViewById(R.id.areaphoto)).getDrawable()).getCreatedFromResId());
		// The picked code is also kept in the user's preferences.
		assertEquals("852", main.getSharedPreferences("user1001", 0).getString("areacode", null));
	}
}
