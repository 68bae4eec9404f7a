/*
 * Reads the system screen brightness setting for the given context and returns 0 when it can't be
 * read; the exception is printed, not thrown.
 */
package net.calteno;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class BrightnessReader {

    public static int getScreenBrightness(Context context){
        int value = 0;

        ContentResolver cr = context.getContentResolver();

        try{
            value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return value;
    }

}
