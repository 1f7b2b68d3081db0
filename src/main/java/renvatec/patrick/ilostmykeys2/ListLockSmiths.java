/*
 * Finds locksmiths near the device and lists them so the user can call one. onCreate loads the
 * local user's id, only when exactly one user row exists, and reads the "typeofcall" extra. It
 * then starts GetLocationTaskRunner, which takes the last GPS fix, posts the id, latitude,
 * longitude and call type, and returns the raw reply. In onPostExecute a "NotDone" reply shows a
 * none-found message. Any other reply is parsed as a JSON array into table rows that place a phone
 * call when tapped. A null reply, or any exception outside the JSON parsing, ends in the GPS-off
 * message.
 */
package renvatec.patrick.ilostmykeys2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ListLockSmiths extends ActionBarActivity {
    private ProgressDialog progressDialog;
    public DBHelper mydb ;
    /**
     * Null unless the user table holds exactly one row; it is read on the runner's background
     * thread.
     */
    public String userid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_lock_smiths);
        mydb = new DBHelper(this.getApplicationContext());

        ArrayList array_list = mydb.getAllUsers();
        int numRows = array_list.size();
        // With zero or several rows no id is loaded, and the request goes out with a null id.
        if(numRows == 1){
            Cursor cr = mydb.getData(1);
            cr.moveToFirst();
            this.userid = cr.getString(1);
            cr.close();

        }


        // Becomes params[0] of the runner; onPostExecute treats "1" as the vehicle or motorbike
        // case and any other value as the home case.
        String typeofcall = getIntent().getStringExtra("typeofcall");


        // Started once per activity creation; the list fills in only after the request returns.
        GetLocationTaskRunner runner = new GetLocationTaskRunner();
        // Pass string arguments to the doInBackground
        runner.execute(typeofcall);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_list_lock_smiths, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class GetLocationTaskRunner extends AsyncTask<String, String, String>
    {
        /**
         * This initializer runs when the runner is constructed in onCreate, after setContentView,
         * so the header view already exists.
         */
        TextView mySubTextView = findViewById(R.id.subheadertxt);
        private String resp;
        /**
         * Keeps the call type so onPostExecute can choose its wording on the UI thread.
         */
        private String[] params1;
        @Override protected String doInBackground(String... params) {
            try{
                params1 =params;
                // Get the location manager
                LocationManager locationManager = (LocationManager)ListLockSmiths.this.getSystemService(Context.LOCATION_SERVICE);


                // Only the cached GPS fix is used and no location updates are requested. A missing
                // fix or missing permission throws, and the catch turns that into a null result.
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("http://" + System.getProperty("ilostmykeys.api", "203.0.113.10") + "/~appuser/api/contactlocksmith.php");
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("id", userid));
                // Double is turned into a string by concatenation, e.g. 51.5 becomes "51.5".
                nameValuePairs.add(new BasicNameValuePair("lat", ""+latitude+""));
                nameValuePairs.add(new BasicNameValuePair("lon", ""+longitude+""));
                nameValuePairs.add(new BasicNameValuePair("params", params[0]));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse responseGet = httpclient.execute(httppost);
                HttpEntity resEntityGet = responseGet.getEntity();
                // The body is kept for any status code; only its text is checked afterwards.
                resp = EntityUtils.toString(resEntityGet);
            }
            catch (Exception e) {
                // no last known position (or no answer): onPostExecute says the GPS is off
                resp = null;
            }
            return resp;
        }
        @Override protected void onProgressUpdate(String... text) {

        }
        @Override protected void onPreExecute() {
            progressDialog=ProgressDialog.show(ListLockSmiths.this,"I Lost My Keys","Please wait",true,false);

        }
        @Override protected void onPostExecute(String result) {

            try{
                // Dismissed first so that every branch below, including the early return after a
                // JSON error, closes the dialog.
                progressDialog.dismiss();
                // A null result throws here, and the outer catch turns that into the GPS message.
                if(result.equals("NotDone")){
                    if(params1[0].equals("1"))
                    mySubTextView.setText("Sorry no vehicle motorbike locksmith found in your area.");
                    else
                        mySubTextView.setText("Sorry no home locksmith found in your area.");
                }

                else
                {
                    try{
                        // Each element must be an object with Name, Miles and Mobile fields; if
                        // one is missing, getString throws JSONException, which the inner catch
                        // handles.
                        JSONArray jsonArray = new JSONArray(result);

                        // Converts dp to pixels, rounding half up: at density 2.0, 5*2+0.5=10.5
                        // gives 10 and 20*2+0.5=40.5 gives 40; at 1.5 they give 8 and 30.
                        float scale = ListLockSmiths.this.getResources().getDisplayMetrics().density;
                        int dpAsPixels5 = (int) (5*scale + 0.5f);
                        int dpAsPixels20 = (int) (20*scale + 0.5f);

                        TableLayout locresult = findViewById(R.id.maintable);



                        for(int i=0;i<jsonArray.length();i++){
                            final String name = jsonArray.getJSONObject(i).getString("Name");
                            String miles = jsonArray.getJSONObject(i).getString("Miles");
                            final String mobile = jsonArray.getJSONObject(i).getString("Mobile");



                            TableRow tr = new TableRow(getApplicationContext());
                            // Row, label and distance views get ids 100+i, 200+i and i. These stay
                            // distinct while the list has fewer than 100 entries.
                            tr.setId(100+i);

                            TableLayout.LayoutParams trparam = new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT );
                            trparam.setMargins(0, dpAsPixels5, 0, 0);
                            tr.setLayoutParams(trparam);
                            tr.setBackgroundDrawable(getResources().getDrawable(R.drawable.tableborder));
                            TextView labelTV = new TextView(getApplicationContext());
                            labelTV.setId(200+i);
                            labelTV.setText(name+"\n"+"Mobile: "+mobile);
                            labelTV.setPadding(dpAsPixels20, dpAsPixels20, dpAsPixels20, dpAsPixels20);
                            labelTV.setTextColor(Color.WHITE);
                            tr.addView(labelTV);



                            final TextView valueTV = new TextView(getApplicationContext());
                            valueTV.setId(i);
                            // Shows the distance as sent, e.g. "2.4" becomes "2.4 M".
                            valueTV.setText(miles+" M");
                            // tapping the row calls the locksmith
                            tr.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // ACTION_CALL places the call directly rather than opening the
                                    // dialer, which requires the CALL_PHONE permission.
                                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mobile));
                                    ListLockSmiths.this.startActivity(i);
                                }
                            });
                            valueTV.setTextColor(Color.WHITE);
                            tr.addView(valueTV);
                            locresult.addView(tr);

                        }
                    }
                    catch (JSONException e1) {
                        // Rows added before the bad element stay in the table, and the return
                        // skips the thank-you text.
                        e1.printStackTrace();
                        mySubTextView.setText("Ooops, There is Something Wrong");
                        return;
                    }

                    // Both branches set the same message, so the call type does not change the
                    // text here.
                    if(params1[0].equals("1"))
                        mySubTextView.setText("Thank you, You will be in touch by one of the locksmith soon. In case of emergency you can call us at 001 555 0100");
                    else
                        mySubTextView.setText("Thank you, You will be in touch by one of the locksmith soon. In case of emergency you can call us at 001 555 0100");

                    // Linkify.ALL makes the phone number in the message tappable.
                    Linkify.addLinks(mySubTextView, Linkify.ALL);
                }

            }
            catch(Exception exc){
                // Dismissed again because the exception may have come before or after the first
                // dismiss.
                progressDialog.dismiss();
                mySubTextView.setText("Seems like your GPS is off.");

            }

        }

    }
}
