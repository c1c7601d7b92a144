/*
 * Reuses the code check from ActivityKonto_16_3_a for action codes on its own layout. onCreate
 * lets the parent set up first, then replaces the content view, switches to action-code wording
 * and rebinds the input field and button. Requests, response handling and dialogs all run through
 * the inherited code.
 */
package de.renvonia.apps.gutscheinbuch;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ActivityKonto_16_4 extends ActivityKonto_16_3_a {

    /**
     * Holds the new layout's button; the parent's field of the same name keeps the button from the
     * replaced layout.
     */
    private Button mButtonKontoWeiter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the layout the parent just inflated, so the views bound there are no longer
        // shown.
        setContentView(R.layout.activity_konto_16_4);
        
        // Set after super.onCreate, so it overrides any "eser" extra, and set before any dialog is
        // created, so the action-code texts are used.
        this.isForSerials = false;

        // Aktionscode :
        mEditTextSeriennummer = (EditText) findViewById(R.id.EditTextKontoAktionsCodeEdit);
        // "Konto weiter" Button :
        mButtonKontoWeiter = (Button) findViewById(R.id.ButtonKontoAktionsCodeNext);
        // Same logic as the parent's listener, attached to this layout's button and writing the
        // shared code field.
        mButtonKontoWeiter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
        	mSeriennummer = mEditTextSeriennummer.getText().toString();

                if(mSeriennummer.length() == 0)                
                {
                    showDialog(DIALOG_SERIALNUMBER_TOO_SHORT);
                }
                else               
                {
                    new CheckSerialNumberTask().execute(securityManager.getUser(), mSeriennummer, securityManager.getDeviceID());
                }
            }
        });
    }
}
