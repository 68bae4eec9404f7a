// Stand-in for the support library's AppCompatActivity (served only as an AAR that needs its own
// resources compiled): a plain platform Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
