/*
 * Shows call rates whose area code starts with the prefix picked by the dial mode in the launching
 * intent, and returns the tapped rate to the caller. The activity keeps the filter box and dial
 * mode in static fields that the nested list fragment reads. If no local rate table is flagged for
 * the user's group, the fragment fetches rates from the server through RatesLoader and shows the
 * matching ones. It then hands the whole unfiltered list to DownloadFeeRateTask, which saves it to
 * SQLite and sets that flag, so later visits query the local table directly. The refresh menu item
 * reruns the server load and the save.
 */
package com.drarevel.voip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.drarevel.voip.R;
import com.drarevel.voip.adapter.AreaCodeAdapter;
import com.drarevel.voip.database.FeeRateOpt;
import com.drarevel.voip.util.ConstantUtil;
import com.drarevel.vos.domain.FeeRateDo;
import com.drarevel.vos.service.impl.FeeRateServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RatesInfoActivity extends FragmentActivity {
	/**
	 * Static so the nested static fragment can attach its TextWatcher to it; onCreate sets it from
	 * the inflated layout.
	 */
	private static EditText filterText = null;
	
	static int dialMode; //保存拨号模式
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rates_layout);
	    filterText = (EditText) findViewById(R.id.filtertext);
	    // A missing extra gives mode 0, which picks the same prefix as the default branches below.
	    dialMode = getIntent().getIntExtra("dialMode", 0);
	}
	
	public static class RatesListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<FeeRateDo>>, TextWatcher{
		Context mContext;
		SharedPreferences sharedPref;
		SharedPreferences userSharedPref;
		AreaCodeAdapter mAdapter;
		String mCurFilter;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState){
			super.onActivityCreated(savedInstanceState);
			setHasOptionsMenu(true);
			
			mContext = getActivity();
			mAdapter = new AreaCodeAdapter(mContext);
			sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
			userSharedPref = mContext.getSharedPreferences(ConstantUtil.currentUser, Context.MODE_PRIVATE);
			// The group id keys both the local-cache flag in default preferences and the rows
			// queried from the rate table.
			int group_id = userSharedPref.getInt("group_id", 2240);
			// The flag key is the group id as text, for example "2240", and only
			// DownloadFeeRateTask sets it, after a successful save.
			if (!sharedPref.getBoolean(group_id + "", false)) { //数据库中没有本地资费数据表
				setListAdapter(mAdapter);
				
				// The list stays hidden until onLoadFinished shows it.
				setListShown(false);
				// Loader id 0 is the same id the refresh menu item restarts.
				getLoaderManager().initLoader(0, null, this); //初始化并启动LoaderManager
			} else { //数据库中已经存在本地资费数据表，直接从本地数据库获取列表
				FeeRateOpt feeRateOpt = new FeeRateOpt(mContext);
				String selection;
				String[] selectionArg;
				// Each mode supplies a LIKE pattern on areacode, and unknown modes fall back to
				// the mode-0 pattern, matching the prefixes onLoadFinished uses for server data.
				switch (dialMode) {
				case 0:
					selection = "areacode like ? AND group_id = ?";
					selectionArg = new String[2];
					selectionArg[0] = "9933%";
					selectionArg[1] = group_id + "";
					break;
				case 1:
					selection = "areacode like ? AND group_id = ?";
					selectionArg = new String[2];
					selectionArg[0] = "9922%";
					selectionArg[1] = group_id + "";
					break;
				case 2:
					selection = "areacode like ? AND group_id = ?";
					selectionArg = new String[2];
					selectionArg[0] = "9911%";
					selectionArg[1] = group_id + "";
					break;
				default:
					selection = "areacode like ? AND group_id = ?";
					selectionArg = new String[2];
					selectionArg[0] = "9933%";
					selectionArg[1] = group_id + "";
					break;
				}
				Cursor cursor = feeRateOpt.queryFeeRates(null, selection, selectionArg, "location COLLATE LOCALIZED ASC");
				List<FeeRateDo> data = new ArrayList<FeeRateDo>();
				while (cursor!=null && cursor.moveToNext()) {
					FeeRateDo feeRateDo = new FeeRateDo();
					int columnIndex = cursor.getColumnIndex("areacode");
					String areacode = cursor.getString(columnIndex);
					columnIndex = cursor.getColumnIndex("location");
					String location = cursor.getString(columnIndex);
					// Rows without a location are dropped, the same rule onLoadFinished applies to
					// server results.
					if (!(location == null)) {
						columnIndex = cursor.getColumnIndex("fee");
						String fee = cursor.getString(columnIndex);
						feeRateDo.setAreacode(areacode);
						feeRateDo.setLocation(location);
						feeRateDo.setFee(Double.parseDouble(fee));
						data.add(feeRateDo);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
				feeRateOpt.close();
			    
				mAdapter.setData(data);
				mAdapter.setFeeRatelist(data);
				getListView().setCacheColorHint(0); //滑动listview时防止黑色背景
				setListAdapter(mAdapter);
				setListShown(true);
			}
			
			// Every keystroke in the filter box reaches onTextChanged, which runs the adapter's
			// filter.
			filterText.addTextChangedListener(this);
			
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					FeeRateDo feeRateDo = mAdapter.getItem(position);
					String location = feeRateDo.getLocation();
					// Anything from the first "(" on is cut from the location, so
					// "Beijing(Mobile)" is passed back as "Beijing".
					int index = location.indexOf("(");
					if (index > -1) {
						location = location.substring(0, index);
					}
					Intent intent = new Intent(mContext, MainDialActivity.class);
					// The first four characters, the dial-mode prefix, are dropped, so an areacode
					// of "99330086" is returned and saved as "0086".
					intent.putExtra("areacode", feeRateDo.getAreacode().substring(4));
					intent.putExtra("location", location);
					intent.putExtra("feerate", feeRateDo.getFee() + "");
					userSharedPref.edit().putString("areacode", feeRateDo.getAreacode().substring(4)).commit();
					// The chosen area code, location and fee go back to the activity that started
					// this one for a result.
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			});
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mAdapter.getFilter().filter(s.toString());
		}

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			MenuItem item = menu.add(R.string.updatefee);
			item.setIcon(R.drawable.refresh);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The list stays hidden until onLoadFinished shows it again.
					setListShown(false);
					getLoaderManager().restartLoader(0, null, RatesListFragment.this);
					return true;
				}
			});
		}
		
		@Override
		public Loader<List<FeeRateDo>> onCreateLoader(int id, Bundle args) {
			return new RatesLoader(getActivity());
		}
		
		@Override
		public void onLoadFinished(Loader<List<FeeRateDo>> loader, List<FeeRateDo> data) {
			// A null result also arrives when the loader sees group id -1; nothing is saved and
			// the local flag is left unchanged.
			if (data == null || data.size() == 0) { //请求数据为空，则返回失败
				Toast.makeText(mContext, R.string.fee_fail, Toast.LENGTH_LONG).show();
				// The list comes back, with any rates it already held, rather than the progress.
				setListShown(true);
			} else {
				// The copy is taken before filtering, so the full server list for every prefix is
				// what gets saved to the database.
				List<FeeRateDo> list = new ArrayList<FeeRateDo>();
				list.addAll(data);
				
				String start = null;
				switch (dialMode) {
				case 0:
					start = "9933";
					break;
				case 1:
					start = "9922";
					break;
				case 2:
					start = "9911";
					break;
				default:
					start = "9933";
					break;
				}
				// Filtering removes entries from the loader's own list in place through the
				// iterator, which avoids a ConcurrentModificationException.
				ListIterator<FeeRateDo> iter = data.listIterator();
				while (iter.hasNext()) {
					FeeRateDo feeRateDo = iter.next();
					if (!feeRateDo.getAreacode().startsWith(start) || feeRateDo.getLocation() == null) {
						iter.remove();
					} 
				}
				
				mAdapter.setData(data);
				mAdapter.setFeeRatelist(data);
				
				// The list only animates in when the fragment is resumed.
				if (isResumed()) {
					setListShown(true);
				} else {
					setListShownNoAnimation(true);
				}
				
				//将请求到的资费数据同步到本地sqlite数据库
				new DownloadFeeRateTask(mContext).execute(list);
			}
		}
		
		@Override
		public void onLoaderReset(Loader<List<FeeRateDo>> loader) {
			// The adapter's data is cleared when the loader's data is reset.
			mAdapter.setData(null);
		}
	}
	
	/**
	 * 异步查询费率
	 */
	public static class RatesLoader extends AsyncTaskLoader<List<FeeRateDo>> {
		/**
		 * Loads the rate list from the server on a background thread for RatesListFragment.
		 */
		private FeeRateServiceImpl mFeeRateService = FeeRateServiceImpl.getInstance();
		private List<FeeRateDo> mFeeRateList;
		SharedPreferences userSharedPref;
		
		public RatesLoader(Context context) {
			super(context);
			userSharedPref = context.getSharedPreferences(ConstantUtil.currentUser, Context.MODE_PRIVATE);
		}
		
		@Override
		public List<FeeRateDo> loadInBackground() {
			// A group id of -1 makes the load return null; any other value triggers a server
			// query, which takes no group id argument.
			int group_id = userSharedPref.getInt("group_id", 2240);
			if (group_id == -1) {
				return null;
			} else {
				return mFeeRateService.queryFeeRateByGroupId();
			}
		}
		
		@Override
		public void deliverResult(List<FeeRateDo> data) {
			// Results that arrive while the loader is stopped are not delivered.
			if (isStarted()) {
				super.deliverResult(data);
			}
		}
		
		/**
		 * Handles a request to start the Loader.
		 */
		@Override 
		protected void onStartLoading() {
			// A held list is delivered at once; otherwise forceLoad runs loadInBackground.
			if (mFeeRateList != null) {
				deliverResult(mFeeRateList);
			} else {
				forceLoad();
			}
		}

	    /**
	     * Handles a request to stop the Loader.
	     */
		@Override 
		protected void onStopLoading() {
			super.onStopLoading();
	    }
	}
	
	/**
	 * Saves a server rate list to SQLite off the main thread and, on success, sets the per-group
	 * flag that makes RatesListFragment read the local table next time.
	 */
	public static class DownloadFeeRateTask extends AsyncTask<List<FeeRateDo>, Integer, Boolean> {
		private Context mContext;
		private FeeRateOpt feeRateOpt;
		SharedPreferences sharedPref, userSharedPref;
		public DownloadFeeRateTask(Context context) {
			mContext = context;
			// The database helper is opened here and closed in onPostExecute, so each task
			// instance can run only once.
			feeRateOpt = new FeeRateOpt(context);
			userSharedPref = mContext.getSharedPreferences(ConstantUtil.currentUser, Context.MODE_PRIVATE);
			sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(List<FeeRateDo>... params) {
			int group_id = userSharedPref.getInt("group_id", 2240);
			// Only the first list passed to execute is saved.
			return feeRateOpt.saveFeeRate(params[0], group_id);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			feeRateOpt.close();
			if (result) {
				int group_id = userSharedPref.getInt("group_id", 2240);
				// The flag is keyed by the group id as read now, after the save.
				sharedPref.edit().putBoolean(group_id + "", true).commit();
				Toast.makeText(mContext, R.string.fee_download_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, R.string.fee_download_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
