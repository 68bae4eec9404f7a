/*
 * Checks that MainActivity is registered in the manifest, since resolveActivity must find it, and
 * that Robolectric's setup can take it through creation to resume without it finishing itself.
 */
package com.quaviro.publictheme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The public theme activity is declared and opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void declaredAndOpens() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // resolveActivity returns null when no manifest entry matches the intent.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
    }
}
