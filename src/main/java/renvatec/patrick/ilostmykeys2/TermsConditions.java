/*
 * Only displays the terms layout, which the terms menu item of the home, registration and
 * confirmation screens opens.
 */
package renvatec.patrick.ilostmykeys2;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class TermsConditions extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);
    }
}
