/*
 * Shows the about layout in an activity and ends that activity with finish() when the back image
 * button is tapped, so the screen that opened it shows again.
 */
package com.pelberen.nexttransityorkviva;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class About extends Activity{

	private ImageButton backbutton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		backbutton = (ImageButton)findViewById(R.id.about_back);
		backbutton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
}
