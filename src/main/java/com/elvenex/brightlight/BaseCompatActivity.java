package com.elvenex.brightlight;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens.
 */
public class BaseCompatActivity extends AppCompatActivity {
}
