/*
 * Shows a question passed in the launching intent and the answer string at the intent's position
 * in the answers array. For some positions it paints a fixed character range of the answer red.
 */
package com.drarevel.voip.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.drarevel.voip.R;

public class AnswerActivity extends Activity {
	
	private TextView question;
	private TextView answer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_layout);
		getWindow().getDecorView().setBackgroundResource(R.drawable.background);
		question = (TextView) findViewById(R.id.question);
		answer = (TextView) findViewById(R.id.answer);
		Intent intent = getIntent();
		String questionStr = intent.getStringExtra("question");
		// Defaults to 0 when no position is given; a position past the end of the answers array
		// throws at the lookup below.
		int position = intent.getIntExtra("position",0);
		question.setText(questionStr);
		String[] answers = getResources().getStringArray(R.array.answers);
		SpannableString ss = new SpannableString(answers[position]);
		// Each range includes its start offset and excludes its end offset. The answer at that
		// position must be at least as long as the end offset, or setSpan throws.
		if(position == 1){
			ss.setSpan(new ForegroundColorSpan(Color.RED),51,108,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}else if(position == 3){
			ss.setSpan(new ForegroundColorSpan(Color.RED),210,215,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if(position == 4){
			ss.setSpan(new ForegroundColorSpan(Color.RED),503,542,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if(position == 5){
			ss.setSpan(new ForegroundColorSpan(Color.RED),28,47,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		answer.setText(ss);
	}

	
}
