/*
 * Main screen after login, with keypad, phonebook and account fragments in a ViewPager kept in
 * step with a TabHost by TabsAdapter. onCreate posts an ongoing notification whose icon reflects
 * ConstantUtil.isRegister and starts the pickup service, plus the re-register service when
 * registered. It shows the balance stored in the per-user preferences; each resume while
 * registered refreshes it after a one-minute delay. onActivityResult fills the area, rate and flag
 * views. finish is overridden to ask for confirmation. onDestroy cancels the notification,
 * re-registers with a final argument of 0 when registered, stops the services and exits the
 * process.
 */
package com.drarevel.voip.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevel.voip.R;
import com.drarevel.voip.adapter.AreaCodeAdapter;
import com.drarevel.voip.service.PickUpService;
import com.drarevel.voip.service.PlayMusic;
import com.drarevel.voip.service.ReRegisterService;
import com.drarevel.voip.util.ConstantUtil;
import com.drarevel.vos.constrains.ResultBaseDO;
import com.drarevel.vos.service.impl.UserServiceImpl;
import com.fentara.sip.android.SipJni;

import java.util.ArrayList;
import java.util.Locale;

public class MainDialActivity extends FragmentActivity {
	
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	NotificationManager nm;
	/**
	 * The same id posts the notification in onCreate and cancels it in onDestroy.
	 */
	private int notification_id = -65535;
	Resources resources;
	private Context mContext;
	Intent pickupService;
	Intent registerService;
	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible, using the credentials LoginTask stored in
		// ConstantUtil.
		if(ConstantUtil.isRegister){
			SipJni.SipChannelRegister(0, "mvoip.example", 0, ConstantUtil.account,
					ConstantUtil.pass, "", 120);
		}
	}

	SharedPreferences userSharedPref;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		mContext = this;
		resources = getResources();
		
		// The intent is kept in a field so onDestroy stops the same service that onCreate starts.
		pickupService = new Intent(this, PickUpService.class);
			
		
		if(ConstantUtil.isRegister){
			// Created only when registered, which is why onDestroy null-checks registerService
			// before stopping it.
			registerService = new Intent(this,ReRegisterService.class);
			startService(registerService);
		}
		// Per-user file named by ConstantUtil.currentUser; it supplies "money" here and "account"
		// and "pass" in onDestroy.
		userSharedPref = getSharedPreferences(ConstantUtil.currentUser, Context.MODE_PRIVATE);
		
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mViewPager = (ViewPager) findViewById(R.id.pager);
        // With three pages, a limit of 2 keeps every fragment alive whichever tab is showing.
        mViewPager.setOffscreenPageLimit(2);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Zero width with weight 1 makes the indicators that use these params share the row
		// equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		params.setMargins(0, 0, 5, 0);
		
		View view1 = inflater.inflate(R.layout.tab_indicator_view, null);
		TextView customIndicatorView1 = (TextView) view1.findViewById(R.id.customIndicator);
		
		String keypad = resources.getString(R.string.keypad);
		String phonebook = resources.getString(R.string.phonebook);
		String myaccount = resources.getString(R.string.myaccount);
		// The first indicator starts in the selected style (btn_bg6, white), the others in the
		// unselected one, the same styles onPageSelected applies later.
		customIndicatorView1.setText(keypad);
		customIndicatorView1.setLayoutParams(params);
		customIndicatorView1.setBackgroundResource(R.drawable.btn_bg6);
		customIndicatorView1.setTextColor(Color.WHITE);
		View view2 = inflater.inflate(R.layout.tab_indicator_view, null);
		TextView customIndicatorView2 = (TextView) view2.findViewById(R.id.customIndicator);
		customIndicatorView2.setText(phonebook);
		customIndicatorView2.setLayoutParams(params);
		customIndicatorView2.setBackgroundResource(R.drawable.btn_bg7);
		customIndicatorView2.setTextColor(0xff9aa39c);
		View view3 = inflater.inflate(R.layout.tab_indicator_view, null);
		TextView customIndicatorView3 = (TextView) view3.findViewById(R.id.customIndicator);	
		customIndicatorView3.setText(myaccount);
		customIndicatorView3.setBackgroundResource(R.drawable.btn_bg7);
		customIndicatorView3.setTextColor(0xff9aa39c);
		// Tabs are added in pager order, so tab index equals page index: 0 keypad, 1 phonebook, 2
		// account.
		mTabsAdapter = new TabsAdapter(mTabHost, mViewPager, this);
		mTabsAdapter.addTab(mTabHost.newTabSpec(keypad).setIndicator(customIndicatorView1),
				TabFragmentActivity.KeyPadFragment.class, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec(phonebook).setIndicator(customIndicatorView2),
				TabFragmentActivity.PhoneBookFragment.class, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec(myaccount).setIndicator(customIndicatorView3),
				TabFragmentActivity.AccountFragment.class, null);    		
		
		
        //设置notification常驻内存栏
		Notification notification;
		// The icon shows the registration result, and an unregistered start also shows a failure
		// toast.
		if(ConstantUtil.isRegister){
			notification = new Notification(R.drawable.gt,
					resources.getString(R.string.notification_title), System.currentTimeMillis());			
		}else{
			notification = new Notification(R.drawable.error,
					resources.getString(R.string.notification_title), System.currentTimeMillis());
			Toast.makeText(this, R.string.register_fail_message, Toast.LENGTH_SHORT).show();
		}
		// An ongoing notification can't be swiped away; only nm.cancel in onDestroy removes it.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		Intent newIntent = new Intent(Intent.ACTION_MAIN);
		newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		newIntent.setClass(this, MainDialActivity.class);
		newIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Tapping the notification launches this activity with a launcher intent.
		// FLAG_UPDATE_CURRENT refreshes the extras of any existing pending intent with request
		// code 0.
		PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, newIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, resources.getString(R.string.app_name),resources.getString(R.string.notification_text), notifyIntent);
		nm.notify(notification_id,notification);
		
		startService(pickupService);
		
		// A missing balance shows as 0.0; a stored 12.5 shows as "12.5".
		float money = userSharedPref.getFloat("money",0);
		TextView current_balance = (TextView) findViewById(R.id.current_balance);
		current_balance.setText(money+"");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("","on resume");
		// Each resume while registered starts a new task that sleeps 60 seconds before fetching
		// the balance. The result's module is cast to String for display.
		if(ConstantUtil.isRegister){
            new AsyncTask<String, Object, ResultBaseDO<Object>>() {
                @Override
                protected ResultBaseDO<Object> doInBackground(String... arg0) {
                	try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                	return UserServiceImpl.getInstance().getBalance();
                }
                @Override
                protected void onPostExecute(ResultBaseDO<Object> result) {
                	// Only a successful result replaces the text; a failure leaves the previous
                	// balance showing.
                	if(result.isSuccess()){
                		((TextView)findViewById(R.id.current_balance)).setText((String)result.getModule());
                	}
                }
            }.execute();
		}
	}

	/**
	 * Keeps tabs and pages in step. A tab click reaches onTabChanged, which moves the pager. A
	 * swipe reaches onPageSelected, which selects the tab and restyles every indicator.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements
			TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;

		public TabsAdapter(TabHost tabHost, ViewPager pager,
				FragmentActivity activity) {
			// The adapter registers itself as the tab-change listener, the page-change listener
			// and the pager's adapter, so creating it is enough to wire both widgets.
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setOnPageChangeListener(this);
			mViewPager.setAdapter(this);
		}
		
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(clss, args);
			mTabs.add(info);
			// TabHost needs content for each tab; empty views are given because the visible
			// content lives in the pager.
			tabSpec.setContent(new DummyTabFactory(mContext));
			mTabHost.addTab(tabSpec);
			// Lets the pager pick up the new count after each addition.
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Builds a new fragment from the stored class name and args. FragmentPagerAdapter
			// calls this only when it has no fragment for that position yet.
			return Fragment.instantiate(mContext, info.clss.getName(),
					info.args);
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public void onTabChanged(String tabId) {
			// Setting the pager item fires onPageSelected, which sets the tab and fires this
			// method again. The inequality check ends that round trip once both agree.
			if (mViewPager.getCurrentItem() != mTabHost.getCurrentTab()){
				mViewPager.setCurrentItem(mTabHost.getCurrentTab());
			}			
		}


		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			mTabHost.setCurrentTab(position);
			for(int i = 0;i < mTabHost.getTabWidget().getChildCount();i++){
				// The cast holds because each indicator added in onCreate is the TextView itself
				// rather than its inflated parent.
				TextView text = (TextView) mTabHost.getTabWidget().getChildTabViewAt(i); 
				if(i == position){
					text.setBackgroundResource(R.drawable.btn_bg6);
					text.setTextColor(Color.WHITE);
				}else{
					text.setBackgroundResource(R.drawable.btn_bg7);
					text.setTextColor(0xff9aa39c);
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
 
		/**
		 * Supplies zero-size placeholder views as tab content.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		/**
		 * Fragment class and arguments recorded per tab and used by getItem.
		 */
		static final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;
			TabInfo(Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch(item.getItemId()){
			case R.id.setting_item:
				
				intent = new Intent(this,SettingActivity.class);				
				startActivity(intent);
				
				break;
			// super.finish is called directly so switching accounts skips the confirmation dialog
			// of the overridden finish.
			case R.id.switch_account:
				
				intent = new Intent(this,LoginActivity.class);	
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				super.finish();
				
				break;
		}
		// Returns true for every item, handled or not.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back on any other page returns to the keypad. On the keypad, super.onBackPressed calls
		// finish, which here shows the quit dialog.
		if(mViewPager.getCurrentItem() != 0){
			mViewPager.setCurrentItem(0);
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
		// Any call to finish only shows the dialog; the activity ends solely when OK runs
		// super.finish.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.quit_message);
    	builder.setTitle(R.string.info);
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
    	@Override
    	public void onClick(DialogInterface dialog, int which)
    	{
    	    	dialog.dismiss();
    		MainDialActivity.super.finish();
    	}
    });
    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    {
    	@Override
    	public void onClick(DialogInterface dialog, int which)
    	{
    	    	dialog.dismiss();
    	}
    });
    	builder.create().show();
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
        // Only RESULT_OK is handled; the returned intent carries the location, areacode and
        // feerate extras.
        if (resultCode == RESULT_OK) {  
            TextView areaInfo = (TextView)getWindow().getDecorView().findViewById(R.id.areaInfo);
            TextView strAreaCode = (TextView)getWindow().getDecorView().findViewById(R.id.strareacode);
            TextView feeInfo = (TextView)getWindow().getDecorView().findViewById(R.id.feeInfo);
            ImageView areaphoto = (ImageView)getWindow().getDecorView().findViewById(R.id.areaphoto);
            String location = intent.getStringExtra("location");
            String areacode = intent.getStringExtra("areacode");
            String feerate = intent.getStringExtra("feerate");
            float money = userSharedPref.getFloat("money",0);
            // Rounded up to the cent as the rates list shows it. The dot is kept in every locale,
            // as the rate is parsed back below.
            feerate = String.format(Locale.US, "%.2f", AreaCodeAdapter.roundUpToCent(feerate));
            areaInfo.setText(location);
            if(ConstantUtil.isRegister){
            	// Minutes are the balance divided by the per-minute rate, truncated: balance 10 at
            	// rate "0.30" gives 33.33, shown as "0.30/分 33分钟".
            	int minute =(int)(money/Double.parseDouble(feerate));
            	feeInfo.setText(feerate+"/分 "+minute+"分钟");
            }else{
            	// When not registered, zero rate and zero minutes are shown whatever the balance.
            	feeInfo.setText("0/分 "+0+"分钟");
            }
            // The flag as the rates list finds it; location must not be null.
            areaphoto.setImageResource(AreaCodeAdapter.flagOf(location));
            strAreaCode.setText(areacode);
            // The chosen area code is kept in ConstantUtil for code outside this activity.
            ConstantUtil.areacode = areacode;
        }  
    } 

	@Override
	protected void onDestroy() {
		
		nm.cancel(notification_id);
		// Credentials come from the per-user preferences here, not from ConstantUtil as in
		// onStart.
		String account = userSharedPref.getString("account",null);
		String pass = userSharedPref.getString("pass",null);
		if(ConstantUtil.isRegister){
			SipJni.SipChannelRegister(0, "mvoip.example", 0, account,
					pass, "", 0);
		}
		// Stops the pickup and music services, and the re-register service if it was started.
		stopService(pickupService);
		
		stopService(new Intent(this,PlayMusic.class));
		
		if(registerService != null){
			stopService(registerService);
		}
		
		super.onDestroy();
		
		// Runs after super.onDestroy and ends the whole process.
		System.exit(0);

	}

}
