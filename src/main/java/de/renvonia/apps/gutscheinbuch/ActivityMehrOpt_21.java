/*
 * Shows one bundled HTML text (terms, imprint, FAQ or withdrawal notice) picked by the "typ"
 * string extra, and sets the matching header text. A missing or empty extra falls back to "agb".
 * The chosen raw resource is read line by line into one string, which is loaded into the WebView
 * as UTF-8 HTML.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Shows one bundled HTML text (agb, impressum, faq or wiederruf), chosen by the "typ" extra.
 */
public class ActivityMehrOpt_21 extends Activity {
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mehr_opt_21);
        
        TextView headerText = (TextView) findViewById(R.id.TextViewMehrOpt21Header);
        
        WebView content = (WebView) findViewById(R.id.WebViewMehrOpt21);

        String typ = getIntent().getStringExtra("typ");
        InputStream inputStream = null;
        
        // Both a null extra and an empty string select the "agb" text.
        if(typ == null || "".equals(typ)) {
        	typ = "agb";
        }

        if ("agb".equals(typ)) {
        	headerText.setText(R.string.agb);
        	inputStream = getApplicationContext().getResources().openRawResource(R.raw.agb);
        } else if ("impressum".equals(typ)) {
        	headerText.setText(R.string.impressum);
        	inputStream = getApplicationContext().getResources().openRawResource(R.raw.impressum);
        } else if ("faq".equals(typ)) {
        	headerText.setText(R.string.faq);
        	inputStream = getApplicationContext().getResources().openRawResource(R.raw.faq);
        } else if("wiederruf".equals(typ)) {
        	headerText.setText(R.string.widerruf);
        	inputStream = getApplicationContext().getResources().openRawResource(R.raw.widerruf);
        }
        
 	   BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

 	   StringBuilder b = new StringBuilder();
 	   String line;
 	   try {
		// readLine strips line terminators, and the lines are appended with no separator, so the
		// end of one line runs straight into the start of the next.
		while ((line = br.readLine()) != null) {
		       b.append(line);
		   }
	} catch (IOException e) {
		
	} finally {
		try {
			br.close();
		} catch (IOException e) {
		}
	}
 	   // Hands the HTML text to the WebView with an explicit MIME type and encoding.
 	   content.loadData(b.toString(), "text/html", "UTF-8");

    }
}
