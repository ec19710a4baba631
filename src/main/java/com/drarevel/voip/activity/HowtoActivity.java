/*
 * Fills a ListView from the howtoarray string array through an ArrayAdapter with the
 * simple_list_item layout, and the click listener builds the AnswerActivity intent.
 */
package com.drarevel.voip.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drarevel.voip.R;

/**
 * The help questions; a question opens AnswerActivity with its text and position.
 */
public class HowtoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.howto_layout);
		// The background goes on the window's decor view, so it shows behind the whole layout.
		getWindow().getDecorView().setBackgroundResource(R.drawable.background);
		ListView howtoList = (ListView) findViewById(R.id.howto_list);
		howtoList.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item,
				getResources().getStringArray(R.array.howtoarray)));
		howtoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(HowtoActivity.this, AnswerActivity.class);
				intent.putExtra("question", parent.getItemAtPosition(position).toString());
				// position is the question's index in howtoarray, counted from 0, because the
				// adapter holds that array in order.
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
	}
}
