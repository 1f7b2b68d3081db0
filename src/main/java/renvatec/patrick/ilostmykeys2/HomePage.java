/*
 * The launch screen routes the user by the local users table. It shows its own layout only when
 * exactly one user is stored and that user is marked "yes"; otherwise it opens Registration or
 * ConfirmMobile and closes itself. Its two buttons open ListLockSmiths with a typeofcall extra,
 * "1" for car and "2" for home. The menu's terms item opens TermsConditions.
 */
package renvatec.patrick.ilostmykeys2;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

public class HomePage extends ActionBarActivity {
    public DBHelper mydb ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mydb = new DBHelper(this);

        //no local user yet: register; not confirmed yet: confirm the mobile
        Class next = Registration.class;
        ArrayList array_list = mydb.getAllUsers();
        int numRows = array_list.size();
        // With exactly one row, row id 1 is read, so this relies on that row being the first ever
        // inserted; any other count, none or several, keeps Registration.
        if(numRows == 1){
            Cursor cr = mydb.getData(1);
            cr.moveToFirst();
            // Index 2 is the confirmed column; only the exact text "yes" leaves next null, and
            // anything else, such as "no", goes to ConfirmMobile.
            next = cr.getString(2).equals("yes") ? null : ConfirmMobile.class;
            cr.close();
        }
        if(next != null){
            startActivity(new Intent(getApplicationContext(), next));
            // finish closes this screen so that going back from the next one does not return here,
            // and the return skips setContentView.
            finish();
            return;
        }
        setContentView(R.layout.activity_home_page);
    }

    public void carlocksmith(View view)
    {
        listlocksmiths("1");
    }

    public void homelocksmith(View view)
    {
        listlocksmiths("2");
    }

    private void listlocksmiths(String typeofcall)
    {
        Intent myIntent = new Intent(getApplicationContext(), ListLockSmiths.class);
        myIntent.putExtra("typeofcall", typeofcall);
        startActivity(myIntent);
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
        // Returns true when the terms item is handled here; any other item gets the default
        // handling of the superclass.
        boolean returnVal = true;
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
}
