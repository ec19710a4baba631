/*
 * Lists call records, and each row shows the caller and callee numbers, the start time of day and
 * the call length in hour, minute and second units written in Chinese. Every row is inflated anew
 * from the layout passed to the constructor.
 */
package com.drarevel.voip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarevel.voip.R;
import com.drarevel.vos.domain.CallRecordDo;

import java.util.Date;
import java.util.List;

public class RecordAdapter extends ArrayAdapter<CallRecordDo> {
	
	private Context mContext;
	 /**
	  * This is the layout inflated for every row; textViewResourceId is only passed on to
	  * ArrayAdapter.
	  */
	 private int resource;
	 private LayoutInflater inflater;

	public RecordAdapter(Context context, int resource,
			int textViewResourceId, List<CallRecordDo> objects) {
		super(context, resource, textViewResourceId, objects);
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = inflater.inflate(resource, null);
		CallRecordDo record = getItem(position);
		int holdtime = record.getHoldtime();
		long starttime = record.getStarttime();
		
		String duration = "";
		int extratime = 0;
		// A call under an hour shows minutes and seconds, so 125 s gives "2分5秒". A longer call
		// shows hours and then splits the remainder, so 3725 s gives "1小时2分5秒".
		if(holdtime/3600 == 0){
			extratime = holdtime%60;
			duration = new StringBuilder(String.valueOf(holdtime/60)).append("分").append(extratime).append("秒").toString();
		}
		else{
			extratime = holdtime % 3600;
			duration = new StringBuilder(String.valueOf(holdtime/3600)).append("小时").append(extratime/60).append("分").append(extratime%60).append("秒").toString();  
		}
		
		String callingtime = "";
		
		// starttime is read as epoch milliseconds. The deprecated Date getters use the device's
		// default time zone, and the date itself is not shown.
		Date date = new Date(starttime);
		
		// Each part is padded to two digits, so 9:05:03 reads "09:05:03".
		String strminutes = date.getMinutes() < 10 ? "0" + date.getMinutes() : "" + date.getMinutes();
		String strhours = date.getHours() < 10 ? "0" + date.getHours() : "" + date.getHours();
		String strseconds = date.getSeconds() < 10 ? "0" + date.getSeconds() : "" + date.getSeconds(); 
		callingtime = new StringBuilder(strhours).append(":")
		.append(strminutes).append(":").append(strseconds).toString();
		
		TextView callingNumber = (TextView) v.findViewById(R.id.callingNumber);
		callingNumber.setText(record.getCallere164());
		
		TextView calledNumber = (TextView) v.findViewById(R.id.calledNumber);
		calledNumber.setText(record.getCalleee164());
		
		TextView callingtimeView = (TextView) v.findViewById(R.id.callingTime);
		callingtimeView.setText(callingtime);
		
		TextView durationView = (TextView) v.findViewById(R.id.callingDuration);
		durationView.setText(duration);
		return v;
	}
	
	

}
