// Stand-in for a skin library's base activity (not served): a plain platform Activity.
package com.zhy.changeskin.base;

import android.app.Activity;

public class BaseSkinActivity extends Activity {
}
