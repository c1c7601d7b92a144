/*
 * Lets the user pick a book edition and where it was obtained, then registers the serial number
 * for that choice with the server. The book list, the where-from list and the label-to-edition map
 * come from a BooksWhereFroms object in the intent, together with the serial number. Pressing next
 * sends the user, serial, device ID, edition ID and where-from to a background task. Its result
 * returns on the UI thread, and a "serialNumberRegistered" status leads on to
 * ActivityRegistration_17_2 while any other status shows an error dialog.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import de.renvonia.apps.gutscheinbuch.datatypes.BooksWhereFroms;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

public class ActivityRegistration16_3_b extends Activity
{
	/******************************* Dialoge **************************/
	private static final int DIALOG_SERIALNUMBER_REG_ERROR = 0;

	private Spinner mSpinnerSearchBook;
	private Spinner mSpinnerSearchBookFrom;
	private Button mButtonRegistrierungWeiter;
	/********** adapter ***************/
	private ArrayAdapter<?> mArrayAdapterSpinnerBook;
	private ArrayAdapter<?> mArrayAdapterSpinnerBookFrom;
	private String[] mBooksWhereFrom;
	private String[] mJustBooks;
	/*******BooksWhereFrom******************/
	private BooksWhereFroms mBooksWhereFroms;
	private String mSeriennummer;
	private String mWhereFrom;
	private String mBookEditionID;//Book Edition ID

	private AsyncTask<String, String, String> mRegisterSerialNumberBookTask;

	/**
	 * Assigned in the instance initializer, so it is set when the object is constructed, before
	 * onCreate runs.
	 */
	private final GutscheinbuchSecurityManager securityManager;
	{
		securityManager = GutscheinbuchSecurityManager.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_registration_16_3_b);

		setupWidgets();
	}

	private void setupWidgets()
	{
		mSpinnerSearchBook = (Spinner) findViewById(R.id.SpinnerRegistration_16_3_b_Book);
		mSpinnerSearchBookFrom = (Spinner) findViewById(R.id.SpinnerRegistration_16_3_b_Book_From);

		// The intent must carry extras holding a BooksWhereFroms under "booksWhereFroms".
		// Otherwise the calls below dereference null and the activity fails while starting.
		final Bundle bundle = getIntent().getExtras();
		mBooksWhereFroms = (BooksWhereFroms) bundle.getSerializable("booksWhereFroms");
		mSeriennummer = (String) bundle.getSerializable("serialNumber");
		// Copies the list into an array for the adapter, so the spinner shows the books in the
		// same order as the list.
		mJustBooks = mBooksWhereFroms.getJustBooks().toArray(new String[mBooksWhereFroms.getJustBooks().size()]);
		mArrayAdapterSpinnerBook = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mJustBooks);
		mArrayAdapterSpinnerBook.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerSearchBook.setAdapter(mArrayAdapterSpinnerBook);

		mBooksWhereFrom = mBooksWhereFroms.getWhereFroms().toArray(new String[mBooksWhereFroms.getWhereFroms().size()]);
		mArrayAdapterSpinnerBookFrom = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mBooksWhereFrom);
		mArrayAdapterSpinnerBookFrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerSearchBookFrom.setAdapter(mArrayAdapterSpinnerBookFrom);

		mButtonRegistrierungWeiter = (Button) findViewById(R.id.ButtonRegistration_16_3_b_Next);
		mButtonRegistrierungWeiter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The selected book label is the key for the edition ID lookup, so labels and map
				// keys must match exactly.
				mBookEditionID = mBooksWhereFroms.getBooksEditions().get(mSpinnerSearchBook.getSelectedItem());
				mWhereFrom = (String) mSpinnerSearchBookFrom.getSelectedItem();

				// The argument order must match the indexes read in doInBackground: user 0, serial
				// 1, device ID 2, edition ID 3, where-from 4.
				mRegisterSerialNumberBookTask = new RegisterSerialNumberBookTask().execute(securityManager.getUser(), mSeriennummer, securityManager.getDeviceID(), mBookEditionID, mWhereFrom);
			}
		});

	}

	private void gotoActivityRegistration_17_2()
	{
		Intent intent = new Intent(this, ActivityRegistration_17_2.class);
		this.startActivity(intent);
		// Finishing removes the selection screen, so back from the next screen does not return
		// here.
		finish();

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);
		switch (id)
		{
			// The OK listener is empty: the dialog just closes and the user stays on the form and
			// can press next again.
			case DIALOG_SERIALNUMBER_REG_ERROR:
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.dialog_serialnumber_registration_error));
				builder.setTitle(getResources().getString(R.string.dialog_serialnumber_title));
				// setCancelable(false) stops the back key from dismissing the dialog, so only OK
				// closes it.
				builder.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
							}

						});
				dialog = builder.create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	private class RegisterSerialNumberBookTask extends AsyncTask<String, String, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			final String user = params[0];
			final String serialNumber = params[1];
			final String deviceID = params[2];
			final String serialNumberBookEditionID = params[3];
			final String serialNumberWhereFrom = params[4];

			// If an ApiException is caught, result stays the empty string and is still handed to
			// onPostExecute.
			String result = "";

			try
			{
				result = NetConnector.registerSerialNumber(user, serialNumber, deviceID, serialNumberBookEditionID, serialNumberWhereFrom);
			}
			catch (NetConnector.ApiException e)
			{
				e.printStackTrace();
			}

			Logger.d("RegisterSerialNumberTask result: " + result);

			return result;
		}

		@Override
		protected void onPostExecute(String parsedText)
		{
			// onPostExecute runs on the UI thread, which is why it may start an activity or show a
			// dialog here.
			handleServerReponseRegisterSerialNumberBook(parsedText);
		}

		private void handleServerReponseRegisterSerialNumberBook(String parsedText)
		{
			Logger.d("Server response: " + parsedText);

			//Check Server response
			if (JsonParser.getVoucherStatus(parsedText).equalsIgnoreCase("serialNumberRegistered"))
			{
				gotoActivityRegistration_17_2();
			}
			else
			{
				showDialog(DIALOG_SERIALNUMBER_REG_ERROR);//Show error dialog
			}

		}
	}
}
