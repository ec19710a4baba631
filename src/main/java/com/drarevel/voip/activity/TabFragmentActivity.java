/*
 * Three tab fragments of a calling app. PhoneBookFragment lists the device's phone contacts and
 * re-queries them through a loader as the user types a filter. KeyPadFragment builds a number from
 * on-screen keys and shows the rate for the chosen area code and dial mode. It places the call
 * either through SipJni or as a tel: call through the phone, and writes the attempt to a local
 * call log. AccountFragment shows the balance, checks a date range and fetches call records in an
 * AsyncTask. The fragments share the static fields in ConstantUtil (areacode, isRegister, account)
 * and a per-user SharedPreferences file named by ConstantUtil.currentUser.
 */
package com.drarevel.voip.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevel.voip.R;
import com.drarevel.voip.adapter.AreaCodeAdapter;
import com.drarevel.voip.adapter.PhoneBookAdapter;
import com.drarevel.voip.adapter.RecordAdapter;
import com.drarevel.voip.adapter.RecordCursorAdapter;
import com.drarevel.voip.database.DBHelper.VoipCallLog;
import com.drarevel.voip.database.FeeRateOpt;
import com.drarevel.voip.database.VoipCallLogOpt;
import com.drarevel.voip.util.ConstantUtil;
import com.drarevel.vos.domain.CallRecordDo;
import com.drarevel.vos.service.impl.CallRecordServiceImpl;
import com.fentara.sip.android.SipJni;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fragments are public static nested classes, so each can be created without an instance of
 * this activity.
 */
public class TabFragmentActivity extends FragmentActivity {
	
	/**
	 * Typing in mEditText sets mCurFilter and restarts loader 0. onCreateLoader builds the query
	 * from that filter, and onLoadFinished swaps the resulting cursor into mAdapter.
	 */
	public static class PhoneBookFragment extends Fragment implements TextWatcher, LoaderManager.LoaderCallbacks<Cursor> {
		private Context mContext;
		
		private EditText mEditText;
		private ListView mListView;
		// This is the Adapter being used to display the list's data.
		PhoneBookAdapter mAdapter;
		private String mCurFilter;

		/**
		 * Column names of the Phone data rows; in those rows "data1" holds the phone number.
		 */
		static final String [] CONTACTS_PROJECTION = new String [] {
		      "_id", "display_name", "data1", "photo_id"	
	    };
		
	    TabHost mTabHost;

		/* (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Kept for onCreateLoader, which builds the CursorLoader with this context.
			mContext = getActivity();
		}

		/* (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflated without a parent, so the layout's root layout params are not resolved
			// against a container.
			View v = inflater.inflate(R.layout.phonebook_layout, null);
			mEditText = (EditText)v.findViewById(R.id.contact_name);
			mListView = (ListView)v.findViewById(R.id.contacts);
						
			// apply TextWatcher to EditText.
			mEditText.addTextChangedListener(this);
			return v;
		}
		
		/* (non-Javadoc)
		 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
		 */
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	        // This is called when a new Loader needs to be created.  This
	        // sample only has one Loader, so we don't care about the ID.
	        // First, pick the base URI to use depending on whether we are
	        // currently filtering.
			Uri baseUri;
	        // With a filter, the text is URL-encoded and appended to the filter URI; for example
	        // "Kim Lee" becomes the path segment "Kim%20Lee". With no filter, every phone row is
	        // queried.
	        if (mCurFilter != null) {
	            baseUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
	                    Uri.encode(mCurFilter));
	        } else {
	            baseUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	        }
	        
	        // Skips rows whose display name is null or empty, so every listed entry has a name.
	        String select = "((display_name NOTNULL) AND (display_name != '' ))";
	        
	        // Rows come back sorted by display name using the device's localized collation.
	        return new CursorLoader(mContext, baseUri, CONTACTS_PROJECTION, select, null, "display_name COLLATE LOCALIZED ASC");
		}

		/* (non-Javadoc)
		 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
		 */
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// The loader owns its cursors, so the previous cursor is only swapped out here, not
			// closed.
			mAdapter.swapCursor(data);
		}

		/* (non-Javadoc)
		 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
		 */
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's reference when the loader resets, so the list stops reading a
			// cursor the loader is about to close.
			mAdapter.swapCursor(null);
		}
		
		/* (non-Javadoc)
		 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		/* (non-Javadoc)
		 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
	        // Called when the search text has changed.  Update
	        // the search filter, and restart the loader to do a new query
	        // with this filter.
			if(s.toString().trim().length() == 0)
				mCurFilter = null;
			else
				mCurFilter = s.toString().trim();
	        // Whitespace-only text counts as no filter (null), which gives the unfiltered URI.
	        // Restarting id 0 replaces any running query, and the new rows reach onLoadFinished.
	        getLoaderManager().restartLoader(0, null, PhoneBookFragment.this);
			
		}

		/* (non-Javadoc)
		 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
		 */
		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
	    /**
	     * Runs after onCreateView, so mListView already exists when the adapter is attached.
	     */
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);

	        // Create an empty adapter we will use to display the loaded data.
		mAdapter = new PhoneBookAdapter(getActivity(), R.layout.phonebook_list  , null, 
        		   new String[] { "display_name", "data1", "photo_id"},
        		   new int[] { R.id.text1, R.id.text2}, 0);
	        // The adapter has to exist before initLoader, because a loader that already holds data
	        // can call onLoadFinished immediately.
	        mListView.setAdapter(mAdapter);

	        // Prepare the loader.  Either re-connect with an existing one,
	        // or start a new one.
	        getLoaderManager().initLoader(0, null, this);
	        
	    }		
		
	}
	
	/**
	 * Dial pad. Digit buttons feed dialNumber through synthetic key events. The stored "dialMode"
	 * (0 to 2) and "areacode" preferences decide the rate shown and how call_btn places the call.
	 */
	public static class KeyPadFragment extends Fragment implements
			View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {

		/**
		 * The EditText's own input type, saved before it is switched to TYPE_NULL; the delete
		 * button puts it back.
		 */
		int inputType;
		EditText dialNumber;
		TextView strAreaCode;
		TextView areaInfo;
		TextView feeInfo;
		ImageView areaphoto;
		Button dialMode;

		private String callNumber;
		private Resources resources;
		private ImageButton deleteNum;
		private Button call_btn;
		private ImageButton getCalllog;

		Context mContext;
		SharedPreferences userSharedPref;
		
		/**
		 * Labels indexed by the stored "dialMode" int; the same index picks the rate prefix and
		 * the call path.
		 */
		String[] dialModeArray;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mContext = getActivity();
			// Per-user preferences; this fragment reads and writes "dialMode" and "areacode" here
			// and reads "money", "updateDid" and "update400".
			userSharedPref = mContext.getSharedPreferences(
					ConstantUtil.currentUser, Context.MODE_PRIVATE);
			resources = mContext.getResources();
			dialModeArray = resources.getStringArray(R.array.dialModeArray);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.keypad_layout, null);

			v.findViewById(R.id.one).setOnClickListener(this);
			v.findViewById(R.id.two).setOnClickListener(this);
			v.findViewById(R.id.three).setOnClickListener(this);
			v.findViewById(R.id.four).setOnClickListener(this);
			v.findViewById(R.id.five).setOnClickListener(this);
			v.findViewById(R.id.six).setOnClickListener(this);
			v.findViewById(R.id.seven).setOnClickListener(this);
			v.findViewById(R.id.eight).setOnClickListener(this);
			v.findViewById(R.id.nine).setOnClickListener(this);
			v.findViewById(R.id.star).setOnClickListener(this);
			v.findViewById(R.id.zero).setOnClickListener(this);
			v.findViewById(R.id.pound).setOnClickListener(this);

			v.findViewById(R.id.setting_btn).setOnClickListener(this);
			v.findViewById(R.id.howto).setOnClickListener(this);
			v.findViewById(R.id.getcalllog).setOnClickListener(this);

			areaInfo = (TextView) v.findViewById(R.id.areaInfo);
			areaInfo.setFocusable(true);
			areaInfo.setOnClickListener(this);
			areaInfo.setOnLongClickListener(this);
			feeInfo = (TextView) v.findViewById(R.id.feeInfo);

			areaphoto = (ImageView) v.findViewById(R.id.areaphoto);

			dialNumber = (EditText) v.findViewById(R.id.dialNumber);
			// Limits the characters dialNumber accepts to dialable ones.
			dialNumber.setKeyListener(DialerKeyListener.getInstance()); 

			dialNumber.setOnKeyListener(this);
			dialNumber.setOnClickListener(this);
			// Places the cursor at the end of any existing text and hides it until the field is
			// tapped with text present.
			dialNumber.setSelection(dialNumber.length());
			dialNumber.setCursorVisible(false);
			inputType = dialNumber.getInputType();
			// TYPE_NULL stops the soft keyboard from opening, while the keys still edit the text
			// through keyPressed.
			dialNumber.setInputType(InputType.TYPE_NULL);
			// The delete button restores the real input type on SDK 14 and up. On SDK above 14,
			// each touch resets TYPE_NULL, and returning false lets the EditText still handle the
			// touch.
			if (android.os.Build.VERSION.SDK_INT > 14) {
				dialNumber.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						((EditText) v).setInputType(InputType.TYPE_NULL);
						return false;
					}
				});
			}

			dialMode = (Button) v.findViewById(R.id.dialMode);
			dialMode.setFocusable(true);
			dialMode.setOnClickListener(this);
			dialMode.setOnLongClickListener(this);
			// Defaults to mode 0 when no mode has been saved.
			int dialModeValue = userSharedPref.getInt("dialMode", 0);
			dialMode.setText(dialModeArray[dialModeValue]);

			deleteNum = (ImageButton) v.findViewById(R.id.deleteNum);
			deleteNum.setOnClickListener(this);
			deleteNum.setOnLongClickListener(this);

			call_btn = (Button) v.findViewById(R.id.call_btn);
			call_btn.setOnClickListener(this);

			strAreaCode = (TextView) v.findViewById(R.id.strareacode);
			// With no saved area code, the display falls back to 82 / KOREA with its flag.
			// Otherwise only the code is set here, and the name and flag come from the rate lookup
			// below.
			String areacode = userSharedPref.getString("areacode", null);
			if (areacode == null) {
				strAreaCode.setText("82");
				areaInfo.setText("KOREA");
				areaphoto.setImageResource(R.drawable.korea);
				// ConstantUtil.areacode is the shared copy that the rate key below and the
				// area-code dialog both use.
				ConstantUtil.areacode = "82";
			} else {
				strAreaCode.setText(areacode);
				ConstantUtil.areacode = areacode;
			}
			strAreaCode.setOnClickListener(this);

			String ratePrefix = null;
			// Each dial mode has its own rate prefix, and any value outside 0 to 2 uses the mode 0
			// prefix.
			switch (dialModeValue) {
			case 0:
				ratePrefix = "9933";
				break;
			case 1:
				ratePrefix = "9922";
				break;
			case 2:
				ratePrefix = "9911";
				break;
			default:
				ratePrefix = "9933";
				break;
			}

			Cursor cursor = null;
			FeeRateOpt feeRateOpt = null;
			// The fee-rate key is prefix plus area code; for example, mode 1 with area 82 gives
			// "992282".
			String areaCode = ratePrefix + ConstantUtil.areacode;
			feeRateOpt = new FeeRateOpt(mContext);
			String selection = "areacode = ? ";
			String[] selectionArg = { areaCode };
			cursor = feeRateOpt
					.queryFeeRates(null, selection, selectionArg,
							"location COLLATE LOCALIZED ASC");
			// Only the first matching row, in location order, is used. With no match, the area
			// name and flag keep whatever was set above.
			if (cursor != null && cursor.moveToNext()) {
				int columnIndex = cursor
						.getColumnIndex("location");
				String location = cursor.getString(columnIndex);
				columnIndex = cursor.getColumnIndex("fee");
				String fee = cursor.getString(columnIndex);
				// round up fees that have more than two decimals, with the dot in every locale as
				// the fee is parsed back below
				fee = String.format(Locale.US, "%.2f", AreaCodeAdapter.roundUpToCent(fee));
				// The balance defaults to 0 when none is stored, which shows 0 minutes.
				float money = userSharedPref.getFloat("money",
						0);
				int minutes = 0;
				areaInfo.setText(location);
				if (ConstantUtil.isRegister) {
					// The whole minutes the balance buys, with the fraction truncated by the int
					// cast; for example a balance of 10.0 at a fee of 0.35 gives 28.57, shown as
					// 28mins.
					minutes = (int) (money / Double.parseDouble(fee));
					feeInfo.setText(fee + "/min" + "   " + minutes + "mins");
				} else {
					// When not registered, a zero rate and 0 minutes are shown instead of the
					// looked-up fee.
					feeInfo.setText("0.0/min" + "   " + minutes + "mins");
				}
				// flag drawable is looked up by location name
				areaphoto.setImageResource(AreaCodeAdapter.flagOf(location));
			}
			// The cursor and the rate database are both closed before the view is returned;
			// nothing below reads them.
			if (cursor != null) {
				cursor.close();
			}
			feeRateOpt.close();

			return v;
		}

		/**
		 * Returning true consumes the long press, so no click follows it. dialMode and areaInfo do
		 * nothing on a long press, and a long press on deleteNum clears the whole number.
		 */
		@Override
		public boolean onLongClick(View v) {
			boolean consumed = true;
			switch (v.getId()) {
			case R.id.dialMode:
			case R.id.areaInfo:
				break;
			case R.id.deleteNum:
				dialNumber.getText().clear();
				dialNumber.setCursorVisible(false);
				break;
			default:
				consumed = false;
				break;
			}
			return consumed;
		}

		/**
		 * Digit, star and pound buttons go through keyPressed, so DialerKeyListener and the
		 * current selection handle the insert just as for a hardware key.
		 */
		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.one:
				keyPressed(KeyEvent.KEYCODE_1);
				break;

			case R.id.two:
				keyPressed(KeyEvent.KEYCODE_2);
				break;

			case R.id.three:
				keyPressed(KeyEvent.KEYCODE_3);
				break;

			case R.id.four:
				keyPressed(KeyEvent.KEYCODE_4);
				break;

			case R.id.five:
				keyPressed(KeyEvent.KEYCODE_5);
				break;

			case R.id.six:
				keyPressed(KeyEvent.KEYCODE_6);
				break;

			case R.id.seven:
				keyPressed(KeyEvent.KEYCODE_7);
				break;

			case R.id.eight:
				keyPressed(KeyEvent.KEYCODE_8);
				break;

			case R.id.nine:
				keyPressed(KeyEvent.KEYCODE_9);
				break;

			case R.id.star:
				keyPressed(KeyEvent.KEYCODE_STAR);
				break;

			case R.id.zero:
				keyPressed(KeyEvent.KEYCODE_0);
				break;

			case R.id.pound:
				keyPressed(KeyEvent.KEYCODE_POUND);
				break;

			// Picking a mode saves its index and clears the shown area name, flag and code text;
			// the saved "areacode" and ConstantUtil.areacode are left as they were.
			case R.id.dialMode:
				AlertDialog.Builder dialogInternal = new AlertDialog.Builder(
						mContext);
				dialogInternal.setTitle(R.string.select_dialmode);
				int dialModeValue = userSharedPref.getInt("dialMode", 0);
				dialogInternal.setSingleChoiceItems(dialModeArray,
						dialModeValue, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								areaInfo.setText("");
								areaphoto.setImageResource(R.drawable.default_gq);
								strAreaCode.setText("");
								dialMode.setText(dialModeArray[which]);

								SharedPreferences.Editor edit = userSharedPref.edit();
								edit.putInt("dialMode", which);
								// commit writes the preference synchronously, before the handler
								// returns.
								edit.commit();
							}
						});
				dialogInternal.show();
				break;

			case R.id.areaInfo:

				// Opens the rates screen for the current dial mode, with RATESINFO_REQUESTCODE as
				// the request code.
				Intent intent = new Intent(mContext, RatesInfoActivity.class);
				dialModeValue = userSharedPref.getInt("dialMode", 0);
				intent.putExtra("dialMode", dialModeValue);
				startActivityForResult(intent, ConstantUtil.RATESINFO_REQUESTCODE);
				break;

			case R.id.strareacode:
				AlertDialog.Builder countrylinks = new AlertDialog.Builder(
						mContext);
				countrylinks.setTitle(R.string.select_area);
				countrylinks.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				// Parallel arrays: the same index gives a country's name, area code and flag.
				String[] locations = { "KOREA", "JAPAN", "USA", "HONGKONG",
						"VIETNAM", "CHINA", "PHILIPPINES" };
				String[] areacodes = { "82", "81", "1", "852", "84", "86", "63" };
				int[] flags = { R.drawable.korea, R.drawable.japan,
						R.drawable.usa, R.drawable.hong_kong,
						R.drawable.vietnam, R.drawable.china,
						R.drawable.philippines };

				final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

				for (int i = 0; i < locations.length; i++) {
					// Each row map is bound by SimpleAdapter, matching the "loc", "code" and
					// "flag" keys to the row views in order.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("loc", locations[i]);
					map.put("code", areacodes[i]);
					map.put("flag", flags[i]);
					list.add(map);
				}

				SimpleAdapter adapter = new SimpleAdapter(getActivity(), list,
						R.layout.simple_areacode_item, new String[] { "loc",
								"code", "flag" }, new int[] {
								R.id.location, R.id.areaCode, R.id.flag });

				countrylinks.setAdapter(adapter,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								areaInfo.setText("");
								areaphoto.setImageResource(R.drawable.default_gq);
								// A pick sets the shown code, the shared ConstantUtil.areacode and
								// the saved "areacode", so the next onCreateView restores it. The
								// name and flag are reset to blank and the default image.
								strAreaCode.setText((String) (list
										.get(which).get("code")));
								ConstantUtil.areacode = (String) (list
										.get(which).get("code"));

								SharedPreferences.Editor editor = userSharedPref.edit();
								editor.putString("areacode",
										ConstantUtil.areacode);
								editor.commit();

								dialog.dismiss();

							}
						});
				countrylinks.create().show();
				break;

			case R.id.dialNumber:
				if (dialNumber.length() != 0)
					dialNumber.setCursorVisible(true);
				break;

			case R.id.getcalllog:
				AlertDialog.Builder callLog = new AlertDialog.Builder(mContext);
				callLog.setTitle(R.string.calllog);

				// Queries the stored call log rows for ConstantUtil.account; RecordCursorAdapter
				// shows each row's display_name and number.
				final VoipCallLogOpt calllog = new VoipCallLogOpt(mContext);
				final Cursor callLogCursor = calllog
						.queryCallLog(ConstantUtil.account);
				callLog.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								callLogCursor.close();
								dialog.dismiss();
							}
						});

				RecordCursorAdapter callLogAdapter = new RecordCursorAdapter(
						mContext,
						android.R.layout.two_line_list_item,
						callLogCursor,
						new String[] { "display_name",
								"number" }, new int[] {
								android.R.id.text1, android.R.id.text2 });
				callLog.setAdapter(callLogAdapter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog rows come from callLogCursor through callLogAdapter, so
								// the clicked position is also the cursor row.
								callLogCursor.moveToPosition(which);
								String number;
								int columnIndex = callLogCursor
										.getColumnIndex("number");
								number = callLogCursor.getString(columnIndex);
								dialNumber.setText(number);
								dialNumber.setSelection(dialNumber.length());
								callLogCursor.close();
								dialog.dismiss();
							}
						});
				// However the dialog goes (a pick, cancel, back or a tap outside), the cursor and
				// the database close with it.
				AlertDialog callLogDialog = callLog.create();
				callLogDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						callLogCursor.close();
						calllog.close();
					}
				});
				callLogDialog.show();
				break;
			case R.id.deleteNum:
				// Restores the saved input type and moves the cursor to the end, so the DEL key
				// below removes the last character. Only SDK 14 and up do this step.
				if (Build.VERSION.SDK_INT >= 14) {
					if (dialNumber.getInputType() == InputType.TYPE_NULL) {
						dialNumber.setInputType(inputType);
						dialNumber.setSelection(dialNumber.length());
					}
				}

				keyPressed(KeyEvent.KEYCODE_DEL);

				// The cursor is hidden again once the field is empty, as it is on startup.
				if (dialNumber.length() == 0) {
					dialNumber.setCursorVisible(false);
				}

				break;
			case R.id.call_btn:

				String phoneBookName = "";
				String display_number = null;
				String strNum = dialNumber.getText().toString();
				dialModeValue = userSharedPref.getInt("dialMode", 0);

				// An empty number shows dial_fail_message2; nothing is dialed or logged.
				if (strNum != null && !"".equals(strNum)) {

					// look up the contact name by the last 7 digits
					int len = strNum.length();
					// Only numbers longer than 7 characters are matched; for example "01012345678"
					// gives "2345678". Numbers of 7 or fewer characters skip the lookup and keep
					// the empty name.
					if (len > 7) {
						display_number = strNum.substring(len - 7, len);
					}

					if (display_number != null) {

						String selection = "data1 like ?";
						// The leading % makes LIKE match any stored number that ends with these 7
						// digits.
						String[] selectionArg = { "%" + display_number };
						Cursor contactCursor = mContext.getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection,
								selectionArg, null);
						if (contactCursor != null) {
							while (contactCursor.moveToNext()) {
								int columnIndex = contactCursor
										.getColumnIndex("display_name");
								phoneBookName = contactCursor.getString(columnIndex);
								// The first matching contact's name is used, and the loop ends
								// there.
								break;
							}
							contactCursor.close();
						}
					}

					Uri uri = null;
					// Mode 0 needs registration; when not registered it shows a dialog and returns
					// without logging. The number sent is the shown area code plus the typed
					// digits, for example "82" + "1012345678". A callout result of 0 opens
					// DialActivity; any other result shows a toast and returns without logging.
					switch (dialModeValue) {
					case 0:
						if (!ConstantUtil.isRegister) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mContext);
							builder.setTitle(R.string.info);
							builder.setMessage(R.string.dial_fail_message);
							builder.setNegativeButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
							return;
						}
						callNumber = strAreaCode.getText().toString()
								+ dialNumber.getText().toString();
						int ret = SipJni.callout(0, callNumber);
						if (ret == 0) {
							Intent dialIntent = new Intent(mContext,
									DialActivity.class);
							dialIntent.putExtra("callNumber", callNumber);
							dialIntent.putExtra("callName", phoneBookName);
							dialIntent
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(dialIntent);
						} else {
							Toast.makeText(mContext,
									R.string.dial_fail_message1,
									Toast.LENGTH_SHORT).show();
							return;
						}
						break;
					// Mode 1 calls through the phone using the saved "updateDid" or the default
					// resource. The URI is the access number, a comma (a dialing pause), the full
					// number, then "%23", an encoded '#'.
					case 1:
						String defaultDid = resources
								.getString(R.string.defaultdid);
						String did = userSharedPref.getString("updateDid",
								defaultDid);
						callNumber = strAreaCode.getText().toString()
								+ dialNumber.getText().toString();
						uri = Uri.parse("tel:" + did + "," + callNumber + "%23");
						// ACTION_CALL places the call directly instead of opening the dialer,
						// which needs the CALL_PHONE permission.
						Intent didIntent = new Intent(Intent.ACTION_CALL);
						didIntent.setData(uri);
						didIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(didIntent);
						break;
					// Mode 2 builds the same tel: URI from "update400" or its default resource.
					case 2:
						String default400 = resources
								.getString(R.string.default400);
						String did400 = userSharedPref.getString("update400",
								default400);
						callNumber = strAreaCode.getText().toString()
								+ dialNumber.getText().toString();
						uri = Uri.parse("tel:" + did400 + "," + callNumber
								+ "%23");
						Intent did400Intent = new Intent(Intent.ACTION_CALL);
						did400Intent.setData(uri);
						did400Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(did400Intent);
						break;
					}

					// Logged after modes 1 and 2, after a mode 0 callout that returned 0, and for
					// a mode outside 0 to 2. The stored number is the typed one without the area
					// code, with the current time in milliseconds.
					ContentValues cv = new ContentValues();
					cv.put("display_name", phoneBookName);
					cv.put("account", ConstantUtil.account);
					cv.put("number", strNum);
					cv.put("date", (new Date()).getTime());
					cv.put("type", VoipCallLog.OUTGOING_TYPE);
					VoipCallLogOpt callLogOpt = new VoipCallLogOpt(mContext);
					callLogOpt.saveCallLog(cv);

				} else {
					Toast.makeText(mContext, R.string.dial_fail_message2,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.setting_btn:

				Intent intentSetting = new Intent(mContext, SettingActivity.class);
				startActivity(intentSetting);
				break;
			case R.id.howto:

				Intent howtoIntent = new Intent(mContext, HowtoActivity.class);
				startActivity(howtoIntent);
				break;

			default:
				break;

			}

		}

		/**
		 * Sends only a key-down event; the EditText's onKeyDown inserts or deletes through its key
		 * listener at the current selection.
		 */
		private void keyPressed(int keyCode) {

			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			dialNumber.onKeyDown(keyCode, event);

		}

		/**
		 * Consumes Enter on dialNumber so it has no effect there; all other keys return false and
		 * get default handling.
		 */
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			boolean consumed = false;
			switch (view.getId()) {
			case R.id.dialNumber:
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					consumed = true;
				}
				break;
			}
			return consumed;
		}

	}

	/**
	 * Account tab. It shows the account and balance for registered users. The start and end
	 * buttons hold "yyyy-MM-dd" text that searchRecords checks before running SearchRecordsTask.
	 */
	public static class AccountFragment extends Fragment implements
			View.OnClickListener, AdapterView.OnItemSelectedListener {
		private TextView recordMessage;
		private ListView records;
		private TextView current_account;
		private TextView user_money;
		private ProgressBar progress;
		Button startdate;
		Button enddate;
		private Context mContext;
		private Button searchRecords;
		private String account;
		private Resources res;
		private LayoutInflater inflater;
		private int selectedPosition = 0;
		private SharedPreferences userSharedPref;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			userSharedPref = getActivity().getSharedPreferences(ConstantUtil.currentUser, Context.MODE_PRIVATE);
			// The account name read here is handed to SearchRecordsTask; it is null when none is
			// stored.
			account = userSharedPref.getString("account", null);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.myaccount_layout, null);

			searchRecords = (Button) v.findViewById(R.id.searchRecords);
			recordMessage = (TextView) v.findViewById(R.id.recordMessage);
			records = (ListView) v.findViewById(R.id.records);
			startdate = (Button) v.findViewById(R.id.startdate);
			enddate = (Button) v.findViewById(R.id.enddate);
			progress = (ProgressBar) v.findViewById(R.id.progress);
			progress.setIndeterminate(false);
			
			current_account = (TextView) v.findViewById(R.id.current_account);
			user_money = (TextView) v.findViewById(R.id.user_money);
			
			// Account and balance are filled in only when registered; otherwise the layout's own
			// text stays.
			if(ConstantUtil.isRegister) {
				current_account.setText(userSharedPref.getString("account", null));
				float money = userSharedPref.getFloat("money", 0f);
				// The float is turned into text by string concatenation; for example 12.5f shows
				// as "12.5".
				user_money.setText(money+"");
			}
			
			this.inflater = inflater;
			mContext = getActivity();
			
			res = mContext.getResources();

			searchRecords.setOnClickListener(this);
			startdate.setOnClickListener(this);
			enddate.setOnClickListener(this);
			return v;
		}

		@Override
		public void onClick(View v) {
			// Each picker opens on today's date, whatever was picked before.
			Calendar calendar = Calendar.getInstance();
			switch (v.getId()) {
			
			case R.id.startdate:
				DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// monthOfYear is zero-based, hence the +1. Zero-padding keeps the text in
						// the "yyyy-MM-dd" form parsed below; for example month 2, day 7 gives
						// "03" and "07".
						startdate.setText(year + "-"
								+ String.format("%02d", monthOfYear + 1) + "-"
								+ String.format("%02d", dayOfMonth));
					}
				};

				DatePickerDialog datePickerDialog = new DatePickerDialog(
						mContext, startDateListener, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.setCancelable(true);
				datePickerDialog.setTitle(R.string.set_querydate);

				datePickerDialog.show();
				break;
				
			case R.id.enddate:
				DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						enddate.setText(String.valueOf(year) + "-" +
								String.format("%02d", monthOfYear + 1) + "-" +
								String.format("%02d", dayOfMonth));
					}
				};
				datePickerDialog = new DatePickerDialog(
						mContext,endDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.setCancelable(true);
				datePickerDialog.setTitle(R.string.set_querydate);
				datePickerDialog.show();
				break;
				
			case R.id.searchRecords:
				// Need to register, otherwise pop-up dialog box to prompt to registration. 
				if(!ConstantUtil.isRegister) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.info);
					builder.setMessage(R.string.record_message3);
					builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});	
					builder.show();
					return;
				}
				
				// A button whose text still equals its label resource means no date has been
				// picked yet.
				if (startdate.getText().toString().equals(res.getString(R.string.startdate))) {
					Toast.makeText(mContext, R.string.date_error_message2, Toast.LENGTH_SHORT).show();
					return;
				}
				if (enddate.getText().toString().equals(res.getString(R.string.enddate))) {
					Toast.makeText(mContext, R.string.date_error_message3, Toast.LENGTH_SHORT).show();
					return;
				}

				// The dates parse to midnight in the default time zone. Text that fails to parse
				// shows date_error_message1.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String strstartdate = startdate.getText().toString();
				String strenddate = enddate.getText().toString();
				Date[] dates = new Date[2];
				Date date = new Date();
				try {
					dates[0] = df.parse(strstartdate);
					dates[1] = df.parse(strenddate);
				} catch (ParseException e) {
					Toast.makeText(mContext, R.string.date_error_message1,Toast.LENGTH_SHORT).show();
					return;
				}
				if (dates[0].after(dates[1])) {
					Toast.makeText(mContext, R.string.date_error_message4, Toast.LENGTH_SHORT).show();
					return;
				}
				// The end date is compared with the current moment, so today's date (midnight)
				// passes, but any later day is rejected.
				if (dates[1].after(date)) { 
					Toast.makeText(mContext, R.string.date_error_message5, Toast.LENGTH_SHORT).show();
					return;
				}

				// the queried range may span at most 15 days
				Calendar cal1 = Calendar.getInstance();
				Calendar cal2 = Calendar.getInstance();
				cal1.setTime(dates[0]);
				cal2.setTime(dates[1]);
				// The start date plus 15 days is compared with the end date. For example, start on
				// day 1 and end on day 16 are equal and accepted; an end on day 17 is later and
				// rejected.
				cal1.add(Calendar.DATE, 15);
				if (cal1.before(cal2)) {
					Toast.makeText(mContext, R.string.date_error_message6,Toast.LENGTH_SHORT).show();
					return;
				}
			    
				// The array becomes the varargs, so params[0] is the start date and params[1] is
				// the end date.
				new SearchRecordsTask(account).execute(dates);
				break;
			}

		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			selectedPosition = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		/**
		 * onPreExecute runs on the UI thread and shows the progress bar and message while hiding
		 * the list. doInBackground calls the record service on a worker thread. onPostExecute maps
		 * a null result, an empty list and a non-empty list to their own outcomes.
		 */
		public class SearchRecordsTask extends
				AsyncTask<Date, Integer, List<CallRecordDo>> {

			/**
			 * The service comes from getInstance when the task is constructed; a new task is built
			 * for each search.
			 */
			private CallRecordServiceImpl callRecordService = CallRecordServiceImpl.getInstance();
			private String customerName;

			public SearchRecordsTask(String customerName) {
				this.customerName = customerName;
			}

			@Override
			protected List<CallRecordDo> doInBackground(Date... params) {
				// Runs off the UI thread, so the service call can block; its list is what
				// onPostExecute receives.
				return callRecordService.queryCallRecordByDate(params[0], params[1]);
			}

			@Override
			protected void onPreExecute() {
				progress.setVisibility(View.VISIBLE);
				recordMessage.setVisibility(View.VISIBLE);
				records.setVisibility(View.GONE);
			}

			@Override
			protected void onPostExecute(List<CallRecordDo> result) {
				recordMessage.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				// Cleared after every finished search, whether it failed or not.
				ConstantUtil.isFirstGetRecords = false;
				// null shows record_message2, an empty list shows record_message1, and only a
				// non-empty list makes the records list visible with a RecordAdapter.
				if (result == null) {
					Toast.makeText(mContext, R.string.record_message2, Toast.LENGTH_SHORT).show();
				} else if (result.size() > 0) {
					
					ListAdapter adapter = new RecordAdapter(mContext, R.layout.record_item, 0, result);
					records.setVisibility(View.VISIBLE);
					records.setAdapter(adapter);
				} else {
					Toast.makeText(mContext, R.string.record_message1,Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

}
