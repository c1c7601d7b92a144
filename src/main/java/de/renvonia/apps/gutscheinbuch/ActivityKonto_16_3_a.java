/*
 * Lets the user enter a serial number, or an action code when isForSerials is false, and checks it
 * with the server through a chain of background tasks. A click on the next button starts
 * CheckSerialNumberTask, whose reply is mapped by handleServerReponseCheckSerialNumber to an error
 * dialog or to a follow-up step. In normal mode that step is another task: registering a code that
 * needs no book, or fetching book data. In registration mode the activity instead hands the code
 * back to ActivityRegistration. Each path that moves on starts the next activity and finishes this
 * one.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.renvonia.apps.gutscheinbuch.datatypes.BooksWhereFroms;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.UserTask;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import org.json.JSONException;

public class ActivityKonto_16_3_a extends Activity {

    /**
     * Dialog ids passed to showDialog; onCreateDialog maps each id to a message, choosing
     * serial-number or action-code text by isForSerials.
     */
    protected static final int DIALOG_SERIALNUMBER_TOO_SHORT = 0;
    protected static final int DIALOG_SERIALNUMBER_NOT_FOUND = 1;
    protected static final int DIALOG_SERIALNUMBER_EXPIRED = 2;
    protected static final int DIALOG_SERIALNUMBER_USED = 3;
    protected static final int DIALOG_SERIALNUMBER_REG_ERROR = 4;
    
    protected EditText mEditTextSeriennummer;

    protected Button mButtonKontoWeiter;

    /**
     * Code as read at the last click; the response handlers and follow-up tasks read this field
     * rather than the value sent, so it must stay set until the chain ends.
     */
    protected String mSeriennummer;
    
    private TextView mTextViewKontoSerial, mTextViewKontoStatictext;

    private enum Mode { MODE_NORMAL, MODE_IN_REGISTRATION_PROCESS };
    /**
     * Decides whether a server reply leads to further tasks here (normal) or is passed back to
     * ActivityRegistration (registration process).
     */
    private Mode mode = Mode.MODE_NORMAL;
    
    /**
     * Defaults to true; cleared by the "eser" extra or by a subclass, and switches both the labels
     * and every dialog text to action-code wording.
     */
    protected boolean isForSerials = true;
    
    /**
     * Supplies the user name and device ID sent with each request.
     */
    protected final GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager.getInstance();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_konto_16_3_a);
	
	Bundle extras = getIntent().getExtras();
	// Without extras the defaults stay: normal mode and serial-number wording.
	if(extras != null) {
	    // The "irp" flag only changes the mode when the key is present; a missing key keeps
	    // MODE_NORMAL.
	    if(extras.containsKey("irp")){  
		if(extras.getBoolean("irp")){
		    mode = Mode.MODE_IN_REGISTRATION_PROCESS;
		    Logger
			    .d("ActivityKonto_16_3_a  MODE_IN_REGISTRATION_PROCESS ");
		}else{
		    mode = Mode.MODE_NORMAL;
		    Logger.d("ActivityKonto_16_3_a  MODE_NORMAL");
		}
	    }
	    if(extras.containsKey("eser")){
		this.isForSerials = extras.getBoolean("eser");
		Logger.d("ActivityKonto_16_3_a  isForSerials:"+ this.isForSerials);
	    }
	}
        
        // Seriennummer :
        mEditTextSeriennummer = (EditText) findViewById(R.id.EditTextKontoSerialEdit);
        mTextViewKontoSerial = (TextView)  findViewById(R.id.TextViewKontoSerial);
        mTextViewKontoStatictext = (TextView)  findViewById(R.id.TextViewKontoStatictext);
        
        // "Konto weiter" Button :
        mButtonKontoWeiter = (Button) findViewById(R.id.ButtonKontoNext);
        mButtonKontoWeiter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
        	// An empty field is rejected locally with the too-short dialog, so no request is made
        	// for it.
        	mSeriennummer = mEditTextSeriennummer.getText().toString();

                if(mSeriennummer.length() == 0)                
                {
                    showDialog(DIALOG_SERIALNUMBER_TOO_SHORT);
                }
                else               
                {
                    // Parameter order must match doInBackground: user, code, device ID.
                    new CheckSerialNumberTask().execute(securityManager.getUser(), mSeriennummer, securityManager.getDeviceID());
                }
            }
        });

        // Only the label texts change; the same views and request are used for action codes.
        if(!this.isForSerials){
            mTextViewKontoSerial.setText(R.string.aktions_code);
            mTextViewKontoStatictext.setText(R.string.konto_aktions_code_static_text);
        }
    }
    
    // AsyncTask inner class for server connections
    protected class CheckSerialNumberTask extends AsyncTask<String, String, String>
    {
        @Override
        // User name, serialnumber, UUID
        protected String doInBackground(String... params) {
            String user = params [0];
            String serialNumber = params [1];
            String deviceID = params [2];
            // Stays empty when the API call throws, so onPostExecute still runs and the empty
            // reply goes to the status handler.
            String result = "";
            
		try{
		    result =  NetConnector.checkSerialNumber(user,
			    serialNumber, deviceID);
		}catch (NetConnector.ApiException e) {
		    e.printStackTrace();
		}
            Logger.d("CheckSerialNumerTask result: " + result);
            return result;
        }
        @Override
	// result from doInBackground
	protected void onPostExecute(String parsedText) {
	    // Runs on the UI thread, so the handler may show dialogs and start activities.
	    handleServerReponseCheckSerialNumber(parsedText);
        }
    }
    
    protected void handleServerReponseCheckSerialNumber(final String jsonResult) {
	// User and device ID are read again here for the follow-up requests instead of being carried
	// over from the first task.
	String userName = securityManager.getUser();
	String deviceID = securityManager.getDeviceID();
	// Status strings below are compared ignoring case; any status not listed falls through to the
	// registration-error dialog.
	String status = JsonParser.getVoucherStatus(jsonResult);
        if (status.equalsIgnoreCase("serialNumberEmpty")) {
	    showDialog(DIALOG_SERIALNUMBER_TOO_SHORT);
	} else if (status.equalsIgnoreCase("serialNumberNotFound")) {
	    showDialog(DIALOG_SERIALNUMBER_NOT_FOUND);
	} else if (status.equalsIgnoreCase("serialNumberExpired")) {
	    showDialog(DIALOG_SERIALNUMBER_EXPIRED);
	} else if (status.equalsIgnoreCase("serialNumberUsedByUser")) {
	    showDialog(DIALOG_SERIALNUMBER_USED);
	} else if (status.equalsIgnoreCase("serialNumberUsed")) {
	    showDialog(DIALOG_SERIALNUMBER_USED);
	} else if (status.equalsIgnoreCase("serialNumberNoBookRequired")) {
	    // SERVER_RESPONSE_SERIAL_NUMBER_NO_BOOK_REQUIRED
	    switch(mode){
	    case MODE_NORMAL:
		// Registers the code directly, with no book data, and continues in
		// RegisterSerialNumberNoBookTask.
		new RegisterSerialNumberNoBookTask().execute(userName, mSeriennummer , deviceID);    
		break;
	    case MODE_IN_REGISTRATION_PROCESS:
		// Registration Activity : "Ich habe kein Buch" case
		Logger
		    .d("ActivityKonto_16_3_a  SERVER_RESPONSE_SERIAL_NUMBER_NO_BOOK_REQUIRED  mSeriennummer:"
			    + mSeriennummer);
		// The "esnnbr" extra tells ActivityRegistration that the entered code needs no book.
		Intent intent = new Intent(this,
			ActivityRegistration.class);
		intent.putExtra("esnnbr", true); // Status: eingegebene Seriennummer erfordert kein Buch
		intent.putExtra("serialNumber", mSeriennummer); // Seriennummer des Nutzers
		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back does not return to code
		// entry.
		this.finish();
		break;
	    }
	} else if (status.equalsIgnoreCase("serialNumberBookRequired")) {
	    // SERVER_RESPONSE_SERIAL_NUMBER_BOOK_REQUIRED
	    switch(mode){
	    case MODE_NORMAL:
		// Fetches the book list first; the code itself is only passed on to the next screen.
		new GetBooksAndWhereTask().execute(userName, deviceID);
		break;
	    case MODE_IN_REGISTRATION_PROCESS:
		Logger
		    .d("ActivityKonto_16_3_a   SERVER_RESPONSE_SERIAL_NUMBER_BOOK_REQUIRED    mSeriennummer:"
			    + mSeriennummer);
		Intent intent = new Intent(this, ActivityRegistration.class);
		// The "esnbr" extra marks the opposite case from "esnnbr": the code needs a book.
		intent.putExtra("esnbr", true); // Status: eingegebene Seriennummer erfordert ein Buch
		intent.putExtra("serialNumber", mSeriennummer); // Seriennummer des Nutzers
		startActivity(intent);
		this.finish();
		break;
	    }
	} else {
	    // SERVER_RESPONSE_UNKNOWN_MESSAGE
	    showDialog(DIALOG_SERIALNUMBER_REG_ERROR);
	}
    }
    
    // AsyncTask inner class for server connections
    protected class GetBooksAndWhereTask extends UserTask<String, String, String>
    {      
        @Override
	public String doInBackground(String... params) {
            String user = params [0];
            String deviceID = params [1];
            String result = "";
            
		try{
		    // Fetches the book and source data used by the next registration screen.
		    result = NetConnector.getBooksAndWhere(user,  deviceID);   
		}catch (NetConnector.ApiException e) {
		    e.printStackTrace();
		}
            Logger.d("GetBooksAndWhereTask result: " + result);
            return result;
        }
        
        @Override
        public void onPostExecute(String parsedText)    {
        	handleServerReponseGetBooksAndWhere(parsedText);
        }

	protected void handleServerReponseGetBooksAndWhere(String parsedText) {
	    Logger.d("Server response: " + parsedText);
	    try {
		// On a JSONException the user stays on this screen and is told that the request failed.
		BooksWhereFroms tempBooksWhereFroms = JsonParser
			.getBooksWhereFroms(parsedText);
		// A successful parse always leads on to screen 16_3_b with the parsed data and the stored
		// code.
		gotoActivityRegistration_16_3b(tempBooksWhereFroms,
			mSeriennummer);
	    } catch (JSONException  e) {
		e.printStackTrace();
		// Only a toast is shown here, not one of the dialogs, so the user can press the button
		// again.
		Toast.makeText(ActivityKonto_16_3_a.this, R.string.fehler_beim_herunterladen, Toast.LENGTH_LONG).show();
	    }
	}
    }
    

    // AsyncTask inner class for server connections
    protected class RegisterSerialNumberNoBookTask extends UserTask<String, String, String>
    {      
        @Override
	// Params user, serialNumber , deviceID
        public String doInBackground(String... params) {
            String user = params [0];
            String serialNumber = params [1];
            String deviceID = params [2];
            String result = "";
            
		try{
		    // The last two arguments are passed as null because a code that needs no book carries
		    // no book data.
		    result = NetConnector.registerSerialNumber(user,
			    serialNumber, deviceID, null, null);
		}catch (NetConnector.ApiException e) {
		    e.printStackTrace();
		}
            Logger.d("RegisterSerialNumberTask result: " + result);
            return result;
        }
        
        @Override
        public void onPostExecute(String parsedText)    {
        	handleServerReponseRegisterSerialNumberNoBook(parsedText);
        }

	private void handleServerReponseRegisterSerialNumberNoBook(String parsedText) {
	    Logger.d("Server response: " + parsedText);

	    String status = JsonParser.getVoucherStatus(parsedText);
	    // Only this exact status (ignoring case) counts as success and leads to screen 17_2.
	    if (status.equalsIgnoreCase("serialNumberRegistered")) {
		gotoActivityRegistration_17_2();
	    } else {
	    	// every other status counts as a registration error
		showDialog(DIALOG_SERIALNUMBER_REG_ERROR);
	    }
	}
    }
    
    protected void gotoActivityRegistration_16_3b(
            BooksWhereFroms booksWhereFroms, String serialNumber) {
        Intent intent = new Intent(this, ActivityRegistration16_3_b.class);
        // The parsed book data and the code travel as intent extras; this activity keeps no copy
        // once it finishes.
        intent.putExtra("booksWhereFroms", booksWhereFroms); // eventuell vom Server hinzugefügte Bucheinträge
        intent.putExtra("serialNumber", serialNumber); // Seriennummer des Nutzers
        startActivity(intent);
        this.finish();
    }
    
 // Registration Activity : "Konto ohne Buch" case
    protected void gotoActivityRegistration_17_2() {
        // No extras are passed; the code is already registered on the server by this point.
        Intent intent = new Intent(this, ActivityRegistration_17_2.class);
        startActivity(intent);
        this.finish();
    }
    
 // Dialogbox Funktion
    @Override
    protected Dialog onCreateDialog(int id) {
      	// Activity.showDialog calls this only the first time each id is shown and reuses the
      	// dialog afterwards, so isForSerials must be set before any dialog appears.
      	Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);
        
	// The two branches use the same ids and differ only in their string resources.
	if(this.isForSerials){
	    switch (id) {

	    case DIALOG_SERIALNUMBER_TOO_SHORT:
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(getResources().getString(
			R.string.dialog_serialnumber_too_short));
		builder1.setTitle(getResources().getString(
			R.string.dialog_serialnumber_title)); // opt

		// Not cancelable: Back does not dismiss it, only OK does, and OK does nothing else.
		builder1.setCancelable(false).setPositiveButton(
			getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				// Do nothing.
			    }
			});
		return builder1.create();
              
	    case DIALOG_SERIALNUMBER_NOT_FOUND:
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		builder2.setMessage(getResources().getString(
			R.string.dialog_serialnumber_not_found));
		builder2.setTitle(getResources().getString(
			R.string.dialog_serialnumber_title)); // opt

		builder2.setCancelable(false).setPositiveButton(
			getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int id) {
				// Do nothing.
			    }
			});
		return builder2.create();

	    case DIALOG_SERIALNUMBER_EXPIRED:
		AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
		builder3.setMessage(getResources().getString(
			R.string.dialog_serialnumber_expired));
		builder3.setTitle(getResources().getString(
			R.string.dialog_serialnumber_title)); // opt

		builder3.setCancelable(false).setPositiveButton(
			getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int id) {
				// Do nothing.
			    }
			});
		return builder3.create();

	    case DIALOG_SERIALNUMBER_USED:
		AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
		builder4.setMessage(getResources().getString(
			R.string.dialog_serialnumber_used));
		builder4.setTitle(getResources().getString(
			R.string.dialog_serialnumber_title)); // opt

		builder4.setCancelable(false).setPositiveButton(
			getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int id) {
				// Do nothing.
			    }
			});
		return builder4.create();

	    case DIALOG_SERIALNUMBER_REG_ERROR:
		AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
		builder5.setMessage(getResources().getString(
			R.string.dialog_serialnumber_registration_error));
		builder5.setTitle(getResources().getString(
			R.string.dialog_serialnumber_title)); // opt

		builder5.setCancelable(false).setPositiveButton(
			getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int id) {
				// Do nothing.
			    }
			});
		return builder5.create(); 

	    default:
		break;
	    }
	}else{
	    switch (id) {

	    case DIALOG_SERIALNUMBER_TOO_SHORT:
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(getResources().getString(
			R.string.dialog_aktionscode_too_short));
		builder1.setTitle(getResources().getString(
			R.string.dialog_aktionscode_title)); // opt

		builder1.setCancelable(false).setPositiveButton(
			getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				// Do nothing.
			    }
			});
		return builder1.create();
              
	    case DIALOG_SERIALNUMBER_NOT_FOUND:
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		builder2.setMessage(getResources().getString(
			R.string.dialog_aktionscode_not_found));
		builder2.setTitle(getResources().getString(
			R.string.dialog_aktionscode_title)); // opt

		builder2.setCancelable(false).setPositiveButton(
			getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int id) {
				// Do nothing.
			    }
			});
		return builder2.create();

	    case DIALOG_SERIALNUMBER_EXPIRED:
		AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
		builder3.setMessage(getResources().getString(
			R.string.dialog_aktionscode_expired));
		builder3.setTitle(getResources().getString(
			R.string.dialog_aktionscode_title)); // opt

		builder3.setCancelable(false).setPositiveButton(
			getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int id) {
				// Do nothing.
			    }
			});
		return builder3.create();

	    case DIALOG_SERIALNUMBER_USED:
		AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
		builder4.setMessage(getResources().getString(
			R.string.dialog_aktionscode_used));
		builder4.setTitle(getResources().getString(
			R.string.dialog_aktionscode_title)); // opt

		builder4.setCancelable(false).setPositiveButton(
			getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int id) {
				// Do nothing.
			    }
			});
		return builder4.create();

	    case DIALOG_SERIALNUMBER_REG_ERROR:
		AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
		builder5.setMessage(getResources().getString(
			R.string.dialog_aktionscode_registration_error));
		builder5.setTitle(getResources().getString(
			R.string.dialog_aktionscode_title)); // opt

		builder5.setCancelable(false).setPositiveButton(
			getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int id) {
				// Do nothing.
			    }
			});
		return builder5.create(); 

	    default:
		break;
	    }
	}

	// Ids not handled in either branch yield null, so no dialog is shown.
	return null;
    }  
}
