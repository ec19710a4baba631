package com.drarevel.voip.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarevel.voip.R;
import com.drarevel.vos.domain.FeeRateDo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists FeeRateDo rows. feeRatelist holds the unfiltered source and must be set before the filter
 * runs. Filtering only replaces the adapter's visible items.
 */
public class AreaCodeAdapter extends ArrayAdapter<FeeRateDo> {
	
	private Context mContext;
	 Resources res;
	 private LayoutInflater inflater;
	 private List<FeeRateDo> feeRatelist;

	public AreaCodeAdapter(Context context) {
		super(context, 0);
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		res = mContext.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = inflater.inflate(R.layout.areacode_item, null);
		FeeRateDo fee = getItem(position);
		ImageView flagv = (ImageView) v.findViewById(R.id.flag);
		TextView codeView = (TextView) v.findViewById(R.id.areaCode);
		// The first four characters of the area code are dropped. A code shorter than four
		// characters throws here.
		codeView.setText("CC：" + fee.getAreacode().substring(4));
		String feeStr = String.format("%.2f", roundUpToCent(String.valueOf(fee.getFee())));
		TextView feerateView = (TextView) v.findViewById(R.id.feerate);
		feerateView.setText(feeStr + "/min");
		String location = fee.getLocation();
		// Text from the first "(" on is dropped from both the label and the flag lookup.
		int findIndex = location.indexOf("(");
		if (findIndex > -1)
			location = location.substring(0, findIndex);
		TextView locationView = (TextView) v.findViewById(R.id.location);
		locationView.setText("CN：" + location);
		flagv.setImageResource(flagOf(location));
		return v;
	}

	/**
	 * The fee ready for "%.2f": with more than two decimals, 0.005 is added before "%.2f" rounds,
	 * so the rate is rounded up to the cent. For example, 0.0525 becomes 0.0575 and shows "0.06",
	 * while 0.05 stays "0.05". The keypad and the main screen round the same way.
	 */
	public static double roundUpToCent(String feeStr) {
		double feeValue = Double.parseDouble(feeStr);
		if (feeStr.indexOf(".") > -1) { // 存在小数部分
			if (feeStr.indexOf(".") + 3 < feeStr.length()) { // 有效精度在2位以上
				feeValue += 0.005;
			}
		}
		return feeValue;
	}

	/**
	 * The flag of a location: the R.drawable field named after it, lower-cased, with spaces and
	 * '&' made '_' ("Trinidad & Tobago" becomes "trinidad___tobago"). A missing field falls back
	 * to default_gq. The keypad and the main screen find their flags here too.
	 */
	public static int flagOf(String location) {
		location = location.toLowerCase().replace(" ", "_").replace("&", "_");
		try {
			return R.drawable.class.getDeclaredField(location).getInt(null);
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
			return R.drawable.default_gq;
		}
	}
	
	public void setData(List<FeeRateDo> data) {
		clear();
		if (data != null) {
			for (FeeRateDo appEntry : data) {
				add(appEntry);
			}
		}
	}

	@Override
	public Filter getFilter() {

		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				final FilterResults results = new FilterResults();
				final List<FeeRateDo> list = new ArrayList<FeeRateDo>();
				// A row is kept when the constraint is null or empty, when the trimmed area code
				// starts with it (case-sensitive), or when the full location starts with it,
				// ignoring case.
				for (FeeRateDo feerate : getFeeRatelist()) {
					if ((null != constraint)
							&& (constraint.length() != 0)
							&& (!feerate.getAreacode().substring(4).startsWith(
									constraint.toString()) && !feerate
									.getLocation().toLowerCase()
									.startsWith(
											constraint.toString()
													.toLowerCase()))) { // 即不满足国家号前缀，也不满足地区前缀
						continue;
					} else {
						list.add(feerate);
					}
				}
				
				results.values = list;
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				List<FeeRateDo> values = (List<FeeRateDo>) results.values;
				// feeRatelist is left untouched, so each later filter still searches every row.
				setData(values);
				notifyDataSetChanged();
			}
		};
	}

	public List<FeeRateDo> getFeeRatelist() {
		return feeRatelist;
	}

	public void setFeeRatelist(List<FeeRateDo> feeRatelist) {
		this.feeRatelist = feeRatelist;
	}

}
