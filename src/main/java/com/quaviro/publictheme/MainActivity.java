/*
 * Empty Activity subclass that adds no layout, state or behavior.
 */
package com.quaviro.publictheme;

import android.app.Activity;

public class MainActivity extends Activity {}
