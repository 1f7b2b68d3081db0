// Stand-in for the support library's ActionBarActivity (not served by the registries reached here):
// a plain Activity, whose own action bar the app's screens use.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
