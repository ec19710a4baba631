/*
 * Binds call-log rows from a cursor and marks each row with a small direction icon at the right of
 * text2, chosen from the row's type column.
 */
package com.drarevel.voip.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.drarevel.voip.R;
import com.drarevel.voip.database.DBHelper.VoipCallLog;

public class RecordCursorAdapter extends SimpleCursorAdapter {

	public RecordCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to,0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		view.setPadding(10, 10,40, 10);
		super.bindView(view, context, cursor);
		TextView textview2 = (TextView)view.findViewById(android.R.id.text2);
		int type = cursor.getInt(cursor.getColumnIndex("type")); 
		Drawable drawable = null; 
		// Incoming and missed calls share the down icon, and outgoing calls use the up icon. Any
		// other type leaves drawable null, which clears an icon left on a reused row.
		if(type == VoipCallLog.INCOMING_TYPE ){
			drawable= context.getResources().getDrawable(R.drawable.down); 
		}
		else if(type == VoipCallLog.OUTGOING_TYPE ){
			drawable= context.getResources().getDrawable(R.drawable.up); 
		}
		else if(type == VoipCallLog.MISSED_TYPE ){
			drawable= context.getResources().getDrawable(R.drawable.down); 
		}
		if(null != drawable){
			// setCompoundDrawables draws with the drawable's own bounds, so they are set to 20×20
			// here.
			drawable.setBounds(0,0,20, 20);
		}
		
		textview2.setCompoundDrawables(null, null, drawable, null);
		
	}

}
