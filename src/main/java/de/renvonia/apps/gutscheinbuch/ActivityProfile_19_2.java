/*
 * Shows a simple screen whose single button opens ActivityCategory, leaving this screen on the
 * back stack.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class ActivityProfile_19_2 extends Activity {

	// *********************************
	// Layout Elements
	// *********************************
	private Button mButtonRegistrationGoCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires this call before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile_19_2);

		mButtonRegistrationGoCategory = (Button) findViewById(R.id.ButtonProfile_19_2ButtonGO);
		mButtonRegistrationGoCategory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoCategory();
			}
		});
	}

	private void gotoCategory() {
		Intent intent = new Intent(this, ActivityCategory.class);
		startActivity(intent);
	}
}
