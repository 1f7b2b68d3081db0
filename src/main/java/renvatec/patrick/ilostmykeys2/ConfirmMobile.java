/*
 * Confirms the phone number of the one locally stored user. onCreate reads that user's id from the
 * local database, but only when exactly one user row exists. confirmme checks the network and that
 * the code field is not empty, then MobileConfirmationRunner posts the code and id off the UI
 * thread. resendcode asks a separate endpoint to send a new SMS. Both runners share
 * progressDialog, showing it in onPreExecute and dismissing it in onPostExecute. Only a reply of
 * exactly "Done" marks local user 1 as confirmed and opens HomePage; any other reply keeps the
 * user here to retry.
 */
package renvatec.patrick.ilostmykeys2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ConfirmMobile extends ActionBarActivity {
    /**
     * Set by whichever runner started last; each runner's onPostExecute dismisses whatever dialog
     * this field refers to at that moment.
     */
    private ProgressDialog progressDialog;
    public DBHelper mydb ;
    /**
     * Assigned in confirmme and read later by MobileConfirmationRunner on its background thread,
     * so confirmme must run before that task starts.
     */
    public EditText ccode;
    /**
     * Stays null unless the local user table holds exactly one row when the activity is created.
     */
    public String userid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_mobile);

        mydb = new DBHelper(this);

        // The id is loaded only when the count is exactly 1; with zero or several rows, userid
        // keeps its null default.
        ArrayList array_list = mydb.getAllUsers();
        int numRows = array_list.size();
        if(numRows == 1){
            // Reads column 1 of the record returned by getData(1) and keeps it as the id that is
            // posted with the confirmation code.
            Cursor cr = mydb.getData(1);
            cr.moveToFirst();
            this.userid = cr.getString(1);
            cr.close();

        }

    }

    public void resendcode(View view)
    {
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts the device as online only if the mobile or Wi-Fi network info exists and reports
        // CONNECTED; any other transport falls to the error dialog.
        if ( (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) || (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) )
        {
            // An AsyncTask instance can run only once, so each tap creates a new runner.
            ResendCodeRunner runner = new ResendCodeRunner();
            runner.execute();
        }
        else {
            // not connected to the internet
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // set title
            alertDialogBuilder.setTitle("Connection Error");
            // set dialog message
            alertDialogBuilder.setMessage("Please make sure internet is working.");
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }
    public void confirmme(View view) {
        // The view is stored in the field so the background task reads the same EditText when it
        // builds the request.
        this.ccode = findViewById(R.id.ccode);
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the soft keyboard before the toast or progress dialog appears.
        inputManager.hideSoftInputFromWindow(ccode.getWindowToken(), 0);
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if ( (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) || (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) )
        {

            // Only an empty string is rejected; a code of spaces still goes to the server.
            if(ccode.getText().toString().equals("")){
                Toast.makeText(getApplicationContext(),"Please Enter Confirmation Code", Toast.LENGTH_LONG).show();
            }
            else{
                MobileConfirmationRunner runner = new MobileConfirmationRunner();
                runner.execute();

            }
        }
        else {
            // not connected to the internet
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // set title
            alertDialogBuilder.setTitle("Connection Error");
            // set dialog message
            alertDialogBuilder.setMessage("Please make sure internet is working.");
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_page, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnVal = true;
        // The terms item opens TermsConditions and is reported as handled; every other item goes
        // to the default handling.
        if (item.getItemId() == R.id.terms)
        {

            Intent myIntent = new Intent(getApplicationContext(), TermsConditions.class);
            startActivity(myIntent);

        }
        else
        {
            returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }



    /**
     * Posts the entered code with the stored id and acts on the plain-text reply.
     */
    private class MobileConfirmationRunner extends AsyncTask<String, String, String>
    {
        @Override protected String doInBackground(String... params) {
            String result=null;
            HttpClient httpclient = new DefaultHttpClient();
            // The host comes from the "ilostmykeys.api" system property, with a built-in fallback,
            // and the request goes over plain http.
            HttpPost httppost = new HttpPost("http://" + System.getProperty("ilostmykeys.api", "203.0.113.10") + "/~appuser/api/confirm.php");


            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("ccode", ccode.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("id", userid));

                // Form-encodes the pairs as application/x-www-form-urlencoded, e.g. code 4821 with
                // id 7 becomes "ccode=4821&id=7".
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse responseGet = httpclient.execute(httppost);
                HttpEntity resEntityGet = responseGet.getEntity();
                // The body is kept whatever the status code is; only its text decides the outcome
                // in onPostExecute.
                result = EntityUtils.toString(resEntityGet);

            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }

            // Null when either catch ran, which onPostExecute reports as a code mismatch.
            return result;

        }
        @Override protected void onProgressUpdate(String... text) {

        }
        @Override protected void onPreExecute() {
            // The trailing true, false arguments make the dialog indeterminate and not cancelable,
            // so it stays up until onPostExecute dismisses it.
            progressDialog=ProgressDialog.show(ConfirmMobile.this,"I Lost My Keys","Please wait",true,false);

        }
        @Override protected void onPostExecute(String result) {
            // The match must be exact: "Done\n" or "done" counts as a failed confirmation.
            if(result == null || !result.equals("Done")){
                Toast.makeText(ConfirmMobile.this.getApplicationContext(), "Ooops, Confirmation code does not matches. Please try again.",
                        Toast.LENGTH_LONG).show();
            }

            else
            {
                // mark the local user as confirmed
                mydb.updateUser(1,"yes","date");
                // finish() is not called, so this activity stays on the back stack beneath
                // HomePage.
                Intent myIntent = new Intent(getApplicationContext(), HomePage.class);
                ConfirmMobile.this.startActivity(myIntent);
                Toast.makeText(ConfirmMobile.this.getApplicationContext(), "Well Done you can use the app now",
                        Toast.LENGTH_LONG).show();

            }



            // Runs after both branches, so the dialog closes whether or not confirmation
            // succeeded.
            progressDialog.dismiss();
        }
    }




    /**
     * Asks the server to send a new confirmation SMS for the stored user id.
     */
    private class ResendCodeRunner extends AsyncTask<String, String, String>
    {
        @Override protected String doInBackground(String... params) {
            String result=null;
            HttpClient httpclient = new DefaultHttpClient();
            // Uses the "ilostmykeys.main" property and a different fallback host from the confirm
            // request.
            HttpPost httppost = new HttpPost("http://" + System.getProperty("ilostmykeys.main", "www.keyservice.example") + "/main/sendconfirmation.php");


            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

                //get ID
                mydb = new DBHelper(getApplicationContext());
                // Replaces the activity's mydb field with a new helper created on the background
                // thread, and reloads the id instead of using userid.
                ArrayList array_list = mydb.getAllUsers();
                int numRows = array_list.size();
                // With any user count other than 1, no request is sent and result stays null, so
                // onPostExecute shows the error toast.
                if(numRows == 1){
                    Cursor cr = mydb.getData(1);
                    cr.moveToFirst();
                    nameValuePairs.add(new BasicNameValuePair("id", cr.getString(1)));
                    cr.close();
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    HttpResponse responseGet = httpclient.execute(httppost);
                    HttpEntity resEntityGet = responseGet.getEntity();
                    // A body is read only for HTTP 200; any other status leaves result null.
                    if(responseGet.getStatusLine().getStatusCode() == 200){
                        result = EntityUtils.toString(resEntityGet);
                    }
                }

            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }

            return result;

        }
        @Override protected void onProgressUpdate(String... text) {

        }
        @Override protected void onPreExecute() {
            progressDialog=ProgressDialog.show(ConfirmMobile.this,"I Lost My Keys","Please wait",true,false);

        }
        @Override protected void onPostExecute(String result) {
            // Both a null result and a "No Data" reply count as a failed send.
            if(result == null || result.equals("No Data")){
                Toast.makeText(ConfirmMobile.this.getApplicationContext(), "Error sending confirmation code",
                        Toast.LENGTH_LONG).show();
                // The dialog is dismissed in both branches because neither branch returns early.
                progressDialog.dismiss();
            }

            else
            {
                try {

                    Toast.makeText(ConfirmMobile.this.getApplicationContext(), "We have SMS you confirmation code",
                            Toast.LENGTH_LONG).show();


                    progressDialog.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }

}
