/*
 * Shows the transactions of the user and device that GutscheinbuchSecurityManager reports, such as
 * serial numbers, action codes and deposits, loaded from the server one page at a time. onCreate
 * opens a progress dialog and starts TransactionsListTask. Its background step fetches the page
 * after mPage. onPostExecute then merges that JSON into mSerialNumbersList, and
 * drawTransactionsList binds or refreshes the adapter and closes the dialog. While the server
 * reports more items than have been loaded, the list ends with a placeholder item, which the
 * adapter draws as a button that requests the next page. mPage, mTotalCount, mSerialNumbersList
 * and mProgressDialog are shared by the activity, the adapter and the task.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.renvonia.apps.gutscheinbuch.datatypes.TransactionItem;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMySerialNumbers extends Activity {

    /**
     * Number of items asked for per request; handleServerResponseTransactionsList also uses it to
     * decide whether more pages remain.
     */
    private static final int PAGE_LIMIT = 100;
    /**
     * getView tests titles with startsWith, so any item whose title begins with this text is drawn
     * as the load-more button.
     */
    private static final String LOAD_BUTTON = "--LOADBUTTON";
    /**
     * Returned by doInBackground when the API call fails; it is not a JSON object, so parsing it
     * in onPostExecute throws and takes the error path.
     */
    private static final String ASYNC_TASK_ERROR = "error";
    
    private String mUserName;
    private String mDeviceID;
    private ListView mListViewTransactions;
    private List<TransactionItem> mSerialNumbersList;
    /**
     * Index of the last page added to the list; -1 means none yet, so the first request starts at
     * offset 0.
     */
    private int mPage = -1;
    /**
     * totalItemCount from the most recent page response; -1 until the first page arrives.
     */
    private int mTotalCount = -1;

    /**
     * The dialog currently on screen; each load-more click replaces it, and drawTransactionsList
     * dismisses whichever one is current.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_serial_numbers);
        // The adapter wraps this same list instance, so later pages change it in place and a
        // notifyDataSetChanged is enough to show them.
        mSerialNumbersList = new ArrayList<TransactionItem>();
        // Get the user name and device ID from the security manager
        GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager
                .getInstance();
        mUserName = securityManager.getUser();
        mDeviceID = securityManager.getDeviceID();
        mListViewTransactions = (ListView) findViewById(R.id.ListViewMySerialNumbers);
        // Shown before the task starts, so drawTransactionsList always has a dialog to dismiss
        // when the first page arrives or fails.
        mProgressDialog = ProgressDialog.show(ActivityMySerialNumbers.this, "",
                "Lade Daten. Bitte warten...", true);
        // mPage is still -1 here, so this request covers the first page.
        new TransactionsListTask().execute(mUserName, mDeviceID);
    }

    /**
     * Called from onPostExecute on the UI thread, before the list is redrawn. Example with
     * totalItemCount 250: page 0 adds 100 items plus the button (250 > 100). Page 1 removes the
     * button, adds 100 and re-adds it (250 > 200). Page 2 adds 50 and no button (250 > 300 is
     * false).
     */
    private void handleServerResponseTransactionsList(String json)
            throws JSONException, ParseException {
        JSONObject jsonData = new JSONObject(json);
        mTotalCount = jsonData.getInt("totalItemCount");
        // mPage has already been advanced by onPostExecute, so a value above 0 means a later page
        // that was requested from the button; the placeholder is the last item and is dropped so
        // the new items follow the earlier ones directly.
        if (mPage > 0) {
            // Remove the button item
            mSerialNumbersList.remove(mSerialNumbersList.size() - 1);
        }
        mSerialNumbersList.addAll(JsonParser.getTransactionItems(jsonData));
        if (mTotalCount > (mPage + 1) * PAGE_LIMIT) {
            // Only the title of the placeholder is read, because getView checks it before looking
            // at the voucher type or amount.
            mSerialNumbersList.add(new TransactionItem(LOAD_BUTTON, "", false,
                    "", 2, "", 0.00));
        }
    }

    /**
     * The first call creates the adapter over mSerialNumbersList, and later calls only notify it.
     * onPostExecute also calls this after a failed page, so the dialog closes either way.
     */
    void drawTransactionsList() {

        if (mListViewTransactions.getAdapter() == null) {
            mListViewTransactions.setAdapter(new TransactionListViewAdapter(
                    ActivityMySerialNumbers.this, R.id.TextViewTransactionTitle,
                    mSerialNumbersList));
        } else {
            ((TransactionListViewAdapter) mListViewTransactions.getAdapter())
                    .notifyDataSetChanged();
        }

        mListViewTransactions.setTextFilterEnabled(true);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Draws each TransactionItem as one of three row layouts chosen by voucher type, or draws the
     * load-more button for the placeholder item.
     */
    private class TransactionListViewAdapter extends
            ArrayAdapter<TransactionItem> {

        /**
         * Gives deposit amounts two decimals; getView then replaces a dot with a comma.
         */
        private final DecimalFormat decimalFormat = new DecimalFormat("0.00");
        
        public TransactionListViewAdapter(Context context,
                int textViewResourceId, List<TransactionItem> objects) {
            super(context, textViewResourceId, objects);
            
        }

        /**
         * A fresh row is inflated on every call and convertView is not used, so a disabled button
         * or a grey background never carries over from an earlier row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            LayoutInflater vi = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            if (getItem(position).getTitle().startsWith(
                    LOAD_BUTTON)) {
                
                row = vi.inflate(R.layout.button_load_more, null);
                Button loadMoreButton = (Button) row
                        .findViewById(R.id.ButtonLoadMore);
                loadMoreButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // A click opens the dialog and starts the next page request once; mPage
                        // is advanced when the page has arrived.
                        v.setEnabled(false);
                        // Assigning the field means drawTransactionsList dismisses this dialog
                        // once the requested page has arrived or failed.
                        mProgressDialog = ProgressDialog.show(v.getContext(), "",
                                "Lade Daten. Bitte warten...", true);
                        Logger.d("OnClickListener(): ButtonLoadMore "
                                + mPage);
                        // The task reads mPage itself, so this call fetches whichever page follows
                        // the last one added, or the same page again after a failure.
                        new TransactionsListTask().execute(mUserName,
                                mDeviceID);
                    }
                });
            } else {
                // Position kept for the alternating background below.
                final int pos = position;
                TransactionItem item = getItem(position);
                row = vi.inflate(R.layout.listview_my_serialnumbers, parent,
                        false);
                Logger.d("position: " + position + "  code: "
                        + item.getTransaction());
                TextView textViewTransactionTitle = (TextView) row
                        .findViewById(R.id.TextViewTransactionTitle);
                TextView textViewTransactionValidTo = (TextView) row
                        .findViewById(R.id.TextViewValidTo);
                TextView textViewTransactionValidToText = (TextView) row
                        .findViewById(R.id.TextViewValidToText);
                
                TextView textViewRegistreitText = (TextView) row
                        .findViewById(R.id.TextViewRegistreit);
                TextView textViewRegistreitDateText = (TextView) row
                        .findViewById(R.id.TextViewRegistreitDate);
                
                TextView textViewCoupon = (TextView) row
                        .findViewById(R.id.TextViewTransactionGutscheine);
                TextView textViewCouponValue = (TextView) row
                        .findViewById(R.id.TextViewTransactionGutscheineValue);
                TextView textViewTransactionType = (TextView) row
                        .findViewById(R.id.TextViewTransactionType);
                
                TextView textViewTrancationItself = (TextView) row
                        .findViewById(R.id.TextViewTransactionItself);
                // Valid dates are parsed as yyyy-MM-dd and shown as dd.MM.yyyy.
                SimpleDateFormat existingDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd");
                SimpleDateFormat displayDateFormat = new SimpleDateFormat(
                        "dd.MM.yyyy");
                String actualDateString = "";
                // The last character of the valid date is cut off before parsing; an empty date
                // skips parsing and leaves validDate blank.
                if(item.getValidDate().length()!=0){
                    actualDateString = item.getValidDate().substring(0,
                            item.getValidDate().length() - 1);
                }
                String validDate = "";
                if (actualDateString != null && !actualDateString.equals("")) {
                    // A date that cannot be parsed is only logged; validDate stays empty and the
                    // row is still drawn.
                    try {
                        validDate = displayDateFormat
                                .format(existingDateFormat
                                        .parse(actualDateString));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Types 0 and 1 differ only in the title and type label. Type 2 shows the
                // transaction date in the valid-to field, the transaction text in the registered
                // field and the formatted amount. Any other type keeps the layout's default texts.
                switch (item.getVoucherType()) {
                // TYPE 0 - Serial Numbers
                case 0:
                    
                    textViewTransactionTitle.setText(item.getTitle());
                    textViewTransactionValidTo.setText(" " + validDate);
                    textViewTransactionValidToText.setText(R.string.gultig);
                    textViewRegistreitText.setText(R.string.registriert);
                    textViewRegistreitDateText.setText(item.getTransactionDate());
                    textViewCoupon.setText(R.string.gutscheineTitle);
                    if (item.isCouponMaxDownloadUnlimited()) {
                        textViewCouponValue.setText(R.string.incUnlimited);
                    } else {
                        textViewCouponValue.setText(item.getTransactionDate());
                    }
                    textViewTransactionType.setText(R.string.serienNr);
                    textViewTrancationItself.setText(item.getTransaction());

                    break;
                // TYPE 1 - Action Code
                case 1:
                    
                    textViewTransactionTitle
                            .setText(R.string.actionCode);
                    textViewTransactionValidTo.setText(" " + validDate);
                    textViewTransactionValidToText.setText(R.string.gultig);
                    textViewRegistreitText.setText(R.string.registriert);
                    textViewRegistreitDateText.setText(item.getTransactionDate());
                    textViewCoupon.setText(R.string.gutscheineTitle);
                    if (item.isCouponMaxDownloadUnlimited()) {
                        textViewCouponValue.setText(R.string.incUnlimited);
                    } else {
                        textViewCouponValue.setText(item.getTransactionDate());
                    }
                    textViewTransactionType.setText(R.string.code);
                    textViewTrancationItself.setText(item.getTransaction());

                    break;
                // TYPE 2 - Deposit
                case 2:
                    
                    textViewTransactionTitle
                            .setText(R.string.deposit);
                    textViewTransactionValidTo.setText(" " + item.getTransactionDate());
                    textViewTransactionValidToText.setText(R.string.am);
                    textViewRegistreitText.setText(R.string.rechnungs);
                    textViewRegistreitDateText.setText(item.getTransaction());
                    textViewCoupon.setText("");
                    textViewCouponValue.setText("");
                    textViewTransactionType.setText(R.string.betrag);
                    // In a locale that formats with a dot, an amount of 12.5 becomes "12.50" and
                    // is then shown as " 12,50 €".
                    textViewTrancationItself.setText(" " + decimalFormat
                            .format(item.getDepositAmount()).replace(".", ",")
                            + " \u20ac");

                    break;
                default:
                    break;
                }
                // Grey background for every second row
               if((pos%2 == 1)){
                // Odd positions (1, 3, 5, …) get the grey selector; even rows keep the layout's
                // own background because each row is newly inflated.
                LinearLayout imageViewSn = (LinearLayout)row.findViewById(R.id.LinearLayoutSn);
                imageViewSn.setBackgroundResource(R.drawable.selector_listview_grey);
               }
            }
            return row;
        }
    }

    /**
     * The parameters are user name and device ID. The result is the raw JSON text, or
     * ASYNC_TASK_ERROR when the API call fails.
     */
    private class TransactionsListTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // The next page is requested; mPage advances only once that page has been added.
            String result;
            String userName = params[0];
            String deviceID = params[1];
            // Example: mPage -1 gives offset 0 and limit 99; mPage 0 gives offset 100 and limit
            // 199. limit is always offset plus 99.
            int offset = (mPage + 1) * PAGE_LIMIT;
            int limit = offset + PAGE_LIMIT - 1;
            try {
                result = NetConnector.getTransactionsList(userName,
                        deviceID, offset, limit);
            } catch (NetConnector.ApiException e) {
                // The failure is passed on as a marker string, so onPostExecute is the one place
                // that reports errors and redraws.
                return ASYNC_TASK_ERROR;
            }
            Logger.d("TransactionListTask result: " + result);
            return result;
        }

        /**
         * Adds the page on the UI thread. mPage advances only with it, so a failed request
         * (ASYNC_TASK_ERROR is no JSON object either) or an unreadable page is asked for again,
         * and the user is told. The list is redrawn and the dialog dismissed in every case.
         */
        protected void onPostExecute(String jsonText) {
            // Advanced before parsing because handleServerResponseTransactionsList reads mPage
            // both for removing the placeholder and for the remaining-items check.
            mPage++;
            try {
                handleServerResponseTransactionsList(jsonText);
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
                // Undone so that the next button click requests the same page again.
                mPage--;
                Toast.makeText(ActivityMySerialNumbers.this, R.string.fehler_beim_herunterladen, Toast.LENGTH_LONG).show();
            }
            drawTransactionsList();
        }

    }
}
