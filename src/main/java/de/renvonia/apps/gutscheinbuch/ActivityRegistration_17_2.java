/*
 * After a serial number has been registered, the GO button shows a progress dialog and refreshes
 * the cached data in a background task. It then dismisses the dialog and closes the activity.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.util.UserTask;

public class ActivityRegistration_17_2 extends Activity
{
	private Button mButtonRegistrationGoCategory;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_registration_17_2);

		mButtonRegistrationGoCategory = (Button) findViewById(R.id.ButtonRegistration_17ButtonGO);
		mButtonRegistrationGoCategory.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mProgressDialog = ProgressDialog.show(ActivityRegistration_17_2.this, "", "Lade Daten. Bitte warten...", true);
				// Refresh failures are only printed inside the task, so the screen closes whether
				// or not the refresh succeeds.
				new RefreshTask().execute((Void[]) null);
			}
		});
	}

	private class RefreshTask extends UserTask<Void, Void, Void>
	{

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				CacheDataManager.getInstance().refreshDataAfterLogin();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;

		}

		@Override
		public void onPostExecute(Void param)
		{
			// Dismissing before finish() keeps the progress dialog from outliving the activity.
			mProgressDialog.dismiss();
			finish();
		}
	}
}
