/*
 * Final registration step. Creation reports the screen to a tracking library. The GO button shows
 * a progress dialog, refreshes the cached data in a background task, and then dismisses the dialog
 * and closes the activity. A restart dialog is also defined; its OK button closes the activity.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melnovio.tracking.MelnovioAdvertiser;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.UserTask;

public class ActivityRegistration_17_1 extends Activity
{
	private Button mButtonRegistrationGoCategory;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_registration_17_1);
		MelnovioAdvertiser.track(this, "YOUR_MELNOVIO_APP_ID");

		mButtonRegistrationGoCategory = (Button) findViewById(R.id.ButtonRegistration_17ButtonGO);

		mButtonRegistrationGoCategory.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The last argument makes the progress indeterminate; the dialog stays up until
				// onPostExecute dismisses it.
				mProgressDialog = ProgressDialog.show(ActivityRegistration_17_1.this, "", "Lade Daten. Bitte warten...", true);
				new RefreshTask().execute((Void[]) null);
			}
		});
	}

	/******************************* Dialoge **************************/

	private static final int DIALOG_RESTART_APP = 0;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);
		switch (id)
		{
			case DIALOG_RESTART_APP:

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.neustart_erforderlich);
				builder.setMessage(R.string.neustart_der_applikation);
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					// Closing the activity on OK is the only action of this dialog.
					public void onClick(DialogInterface dialog, int id)
					{
						finish();//Bei OK wird die Activty beendet
					}

				});

				dialog = builder.create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	private class RefreshTask extends UserTask<Void, Void, Void>
	{

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				// Exceptions are only printed, so onPostExecute still runs and the screen closes
				// even when the refresh fails.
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
			// Dismisses the dialog opened by the click handler before closing, so it does not stay
			// attached to a finished activity.
			mProgressDialog.dismiss();
			finish();
		}
	}

}
