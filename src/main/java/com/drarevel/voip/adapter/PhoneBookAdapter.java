/*
 * Binds phone-book rows from a cursor and adds a button to each row. The button cleans up the
 * row's number and copies it into the dial field on the first tab of the hosting activity's
 * TabHost. Only bindView adds behaviour; every other override passes straight to
 * SimpleCursorAdapter.
 */
package com.drarevel.voip.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drarevel.voip.R;

public class PhoneBookAdapter extends SimpleCursorAdapter {
	/**
	 * Kept so the click handler can reach the activity's window and find the tab host and the dial
	 * field.
	 */
	private Activity mActivity; 
	
	public PhoneBookAdapter(Activity activity, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(activity, layout, c, from, to, flags);
		mActivity  = activity;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		ImageView image ;
		TextView textview2 = (TextView)view.findViewById(R.id.text2);
		image = (ImageView) view.findViewById(R.id.photo1);
		// The photo view is left empty when the cursor supplied no photo, so the placeholder is
		// shown instead.
		if(image.getDrawable() == null){
			image.setImageResource(R.drawable.photo_unknown);
		}
		ImageButton dialbtn = (ImageButton) view.findViewById(R.id.photo2);
		// A new listener is set on every bind, and it reads text2 at click time, so a reused row
		// copies the number it currently shows.
		dialbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String callNumber = textview2.getText().toString();
				// A '+' anywhere in the number drops the first character, which is the '+' when it
				// leads; for example, "+8613..." becomes "8613...".
				if(callNumber.indexOf("+")!=-1){
					callNumber = callNumber.substring(1);
				}
				// strip a "1xxxx0082" prefix, only when the number is long enough to carry it
				if(callNumber.length() >= 9 && callNumber.substring(0, 1).equals("1") && callNumber.substring(5,9).equals("0082"))
					callNumber = callNumber.substring(9);
				
				// Spaces and dashes are removed only after the prefix check, so they still count
				// toward its positions. For example, "1234500826789" has '1' first and "0082" at
				// positions 5 to 8, so it loses its first nine characters and keeps "6789".
				callNumber = callNumber.replace(" ", "").replace("-", "");
				TabHost tabHost = (TabHost)mActivity.getWindow().getDecorView().findViewById(android.R.id.tabhost);
				// The number is only placed in the field on tab 0; nothing here places the call.
				tabHost.setCurrentTab(0);
				EditText editText = (EditText)mActivity.getWindow().getDecorView().findViewById(R.id.dialNumber);		
				editText.setText(callNumber);
				
			}
		});
	}

	@Override
	public void changeCursorAndColumns(Cursor c, String[] from, int[] to) {
		super.changeCursorAndColumns(c, from, to);
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return super.convertToString(cursor);
	}

	@Override
	public CursorToStringConverter getCursorToStringConverter() {
		return super.getCursorToStringConverter();
	}

	@Override
	public int getStringConversionColumn() {
		return super.getStringConversionColumn();
	}

	@Override
	public ViewBinder getViewBinder() {
		return super.getViewBinder();
	}

	@Override
	public void setCursorToStringConverter(
			CursorToStringConverter cursorToStringConverter) {
		super.setCursorToStringConverter(cursorToStringConverter);
	}

	@Override
	public void setStringConversionColumn(int stringConversionColumn) {
		super.setStringConversionColumn(stringConversionColumn);
	}

	@Override
	public void setViewBinder(ViewBinder viewBinder) {
		super.setViewBinder(viewBinder);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		super.setViewImage(v, value);
	}

	@Override
	public void setViewText(TextView v, String text) {
		super.setViewText(v, text);
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		return super.swapCursor(c);
	}

}
