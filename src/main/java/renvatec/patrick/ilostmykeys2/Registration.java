/*
 * Registers the user and vehicle with the server, then stores the id that comes back. onCreate
 * binds the eight input fields. When exactly one local user row exists, it writes columns 0 and 1
 * of that row into the name field. registerme hides the keyboard, checks the network, reports the
 * first empty field in form order, and refuses to go on when exactly one local user exists;
 * otherwise it starts RegistrationRunner. The runner reads the fields on its background thread,
 * posts them with the device's ANDROID_ID, and on success inserts the reply into the local table
 * and opens ConfirmMobile, where that row supplies the id.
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
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Patterns;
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

public class Registration extends ActionBarActivity{
    /**
     * Shown in onPreExecute and dismissed in onPostExecute of RegistrationRunner.
     */
    private ProgressDialog progressDialog;
    public DBHelper mydb ;
    public EditText name_r;
    public EditText address_r;
    public EditText email_r;
    public EditText mobile_r;
    public EditText cardetail_r;
    public EditText carmodel_r;
    public EditText caryear_r;
    public EditText carregplate_r;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mydb = new DBHelper(this);
        setContentView(R.layout.activity_registration);
        name_r = findViewById(R.id.name_r);
        address_r = findViewById(R.id.address_r);
        email_r = findViewById(R.id.email_r);
        mobile_r = findViewById(R.id.mobile_r);
        cardetail_r = findViewById(R.id.cardetail_r);
        carmodel_r = findViewById(R.id.carmodel_r);
        caryear_r = findViewById(R.id.caryear_r);
        carregplate_r = findViewById(R.id.carregplate_r);


        ArrayList array_list = mydb.getAllUsers();
        int numRows = array_list.size();
        // Prefills name_r from the stored row. For example, columns 0 and 1 holding 1 and 57 give
        // "0: 1 and 1: 57".
        if(numRows == 1){
            Cursor cr = mydb.getData(1);
            cr.moveToFirst();
            // A column 1 that holds an empty string shows the no-record text instead.
            if(!"".equals(cr.getString(1))){
                name_r.setText("0: "+ cr.getString(0)  +" and 1: "+ cr.getString(1));
            }
            else{
                name_r.setText("No Record Found !!");
            }
            cr.close();

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_page, menu);
        return true;
    }


    public void registerme(View view)
    {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // Any view in the window supplies a valid token; cardetail_r's is used here.
        inputManager.hideSoftInputFromWindow(cardetail_r.getWindowToken(), 0);
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means mobile or Wi-Fi is present and CONNECTED; every other case shows the
        // connection dialog.
        if ( (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) || (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) )
        {


            // Only emptiness is checked, and only the first empty field in form order is reported;
            // whitespace passes, and email format is not checked here.
            if(name_r.getText().toString().equals("")){
                Toast.makeText(getApplicationContext(),"Please Enter Name", Toast.LENGTH_LONG).show();
            }
            else if(address_r.getText().toString().equals("")){
                Toast.makeText(getApplicationContext(),"Please Enter Address", Toast.LENGTH_LONG).show();
            }
            else if(email_r.getText().toString().equals("")){
                Toast.makeText(getApplicationContext(),"Please Enter Email", Toast.LENGTH_LONG).show();
            }
            else if(mobile_r.getText().toString().equals("")){
                Toast.makeText(getApplicationContext(),"Please Enter Mobile", Toast.LENGTH_LONG).show();
            }
            else if(cardetail_r.getText().toString().equals("")){
                Toast.makeText(getApplicationContext(),"Please Enter Car Make", Toast.LENGTH_LONG).show();
            }
            else if(carmodel_r.getText().toString().equals("")){
                Toast.makeText(getApplicationContext(),"Please Enter Car Model", Toast.LENGTH_LONG).show();
            }
            else if(caryear_r.getText().toString().equals("")){
                Toast.makeText(getApplicationContext(),"Please Enter Car Year", Toast.LENGTH_LONG).show();
            }
            else if(carregplate_r.getText().toString().equals("")){
                Toast.makeText(getApplicationContext(),"Please Enter Car Reg Plate", Toast.LENGTH_LONG).show();
            }
            else
            {
                //check if a user already exists
                mydb = new DBHelper(getApplicationContext());
                // Recounts rows with a new helper so a user stored since onCreate is taken into
                // account.
                ArrayList array_list = mydb.getAllUsers();
                int numRows = array_list.size();
                // Zero rows, or two or more, let registration go ahead; exactly one row blocks it.
                if(numRows != 1){
                    RegistrationRunner runner = new RegistrationRunner();
                    runner.execute();
                }
                else{
                    Toast.makeText(getApplicationContext(),"Ooops, You already registerd on this app.", Toast.LENGTH_LONG).show();

                }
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

    public static final boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty returns true for both null and "", so either gives false.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnVal = true;
        // The terms item opens TermsConditions and is reported as handled; every other item is
        // passed on.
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

    private class RegistrationRunner extends AsyncTask<String, String, String>
    {
        @Override protected String doInBackground(String... params) {
            String result=null;
            HttpClient httpclient = new DefaultHttpClient();
            // The host comes from the "ilostmykeys.api" property or its fallback, over plain http.
            HttpPost httppost = new HttpPost("http://" + System.getProperty("ilostmykeys.api", "203.0.113.10") + "/~appuser/api/addinfo.php");


            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                nameValuePairs.add(new BasicNameValuePair("name", name_r.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("email", email_r.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("address", address_r.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("mobile", mobile_r.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("cardetail", cardetail_r.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("carmodel", carmodel_r.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("caryear", caryear_r.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("carregplate", carregplate_r.getText().toString()));
                // Sends the device's ANDROID_ID under the key "acnumber".
                nameValuePairs.add(new BasicNameValuePair("acnumber", Settings.Secure.getString(Registration.this.getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID)));


                // All nine pairs are form-encoded into one application/x-www-form-urlencoded body.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse responseGet = httpclient.execute(httppost);
                HttpEntity resEntityGet = responseGet.getEntity();
                // The body is read only for HTTP 200; any other status leaves result null, which
                // gives the error toast.
                if(responseGet.getStatusLine().getStatusCode() == 200){
                    result = EntityUtils.toString(resEntityGet);
                }

            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }

            // Null after a protocol or I/O failure.
            return result;

        }
        @Override protected void onProgressUpdate(String... text) {

        }
        @Override protected void onPreExecute() {
            progressDialog=ProgressDialog.show(Registration.this,"I Lost My Keys","Please wait",true,false);

        }
        @Override protected void onPostExecute(String result) {
            // Any reply other than null or "NotDone", even an empty one, counts as success and is
            // stored as the new user's data.
            if(result == null || result.equals("NotDone")){
                Toast.makeText(Registration.this.getApplicationContext(), "Ooops, There is Something Wrong", Toast.LENGTH_LONG).show();
            }

            else
            {
                //insert user to sqlite.
                mydb.insertUser(result,"no","NULL","1","1");
                // ConfirmMobile loads its id only when exactly one user row exists, so it depends
                // on the insert just made.
                Intent myIntent = new Intent(getApplicationContext(), ConfirmMobile.class);
                Registration.this.startActivity(myIntent);
                Toast.makeText(Registration.this.getApplicationContext(), "You should have SMS with Confirmation Code",
                        Toast.LENGTH_LONG).show();

            }



            // Runs on both branches, so the dialog always closes once the request finishes.
            progressDialog.dismiss();
        }
    }

}
