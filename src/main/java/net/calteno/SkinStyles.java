/*
 * Styles widgets for the current skin. Each method reads App.skinIndex and, for the values 0 to 3,
 * applies that theme's drawable or color resource to the switch icon, a seek bar, a text view or a
 * check box.
 */
package net.calteno;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.App;

public class SkinStyles {

    /**
     * Indexed by App.skinIndex, so the order must match the theme order of the switch cases below.
     */
    private static int[] switchIcons = new int[] {
            R.drawable.skin_switch_icon_on,
            R.drawable.skin_switch_icon_on_theme2,
            R.drawable.skin_switch_icon_on_theme3,
            R.drawable.skin_switch_icon_on_theme4
    };

    public static int getSwitchIcon() {
        // Unlike the style methods, an index outside 0 to 3 throws ArrayIndexOutOfBoundsException
        // here instead of falling through.
        return switchIcons[App.skinIndex];
    }

    public static void applySeekBarStyle(Context context, SeekBar seekBar) {
        // Replaces both the progress track and the thumb, so the two always come from the same
        // theme.
        switch (App.skinIndex) {
            case 0:
                seekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.skin_dialog_seekbar));
                seekBar.setThumb(context.getResources().getDrawable(R.drawable.skin_dialog_seekbar_point));
                break;
            case 1:
                seekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.skin_dialog_seekbar_theme2));
                seekBar.setThumb(context.getResources().getDrawable(R.drawable.skin_dialog_seekbar_point_theme2));
                break;
            case 2:
                seekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.skin_dialog_seekbar_theme3));
                seekBar.setThumb(context.getResources().getDrawable(R.drawable.skin_dialog_seekbar_point_theme3));
                break;
            case 3:
                seekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.skin_dialog_seekbar_theme4));
                seekBar.setThumb(context.getResources().getDrawable(R.drawable.skin_dialog_seekbar_point_theme4));
                break;
            // Any other index leaves the seek bar's current look unchanged.
            default:
                break;
        }
    }

    public static void applyTextStyle(Context context, TextView textView) {
        switch (App.skinIndex) {
            case 0:
                // A color state list, so the text color can follow the view's state, such as
                // pressed or disabled.
                textView.setTextColor(context.getResources().getColorStateList(R.color.skin_dialog_ftime));
                break;
            case 1:
                textView.setTextColor(context.getResources().getColorStateList(R.color.skin_dialog_ftime_theme2));
                break;
            case 2:
                textView.setTextColor(context.getResources().getColorStateList(R.color.skin_dialog_ftime_theme3));
                break;
            case 3:
                textView.setTextColor(context.getResources().getColorStateList(R.color.skin_dialog_ftime_theme4));
                break;
            // Any other index keeps the current text color.
            default:
                break;
        }
    }

    public static void applyCheckBoxStyle(Context context, CheckBox checkBox) {
        switch (App.skinIndex) {
            // Only the check box's button drawable changes.
            case 0:
                checkBox.setButtonDrawable(R.drawable.notification_remind_checkbg_theme1);
                break;
            case 1:
                checkBox.setButtonDrawable(R.drawable.notification_remind_checkbg_theme2);
                break;
            case 2:
                checkBox.setButtonDrawable(R.drawable.notification_remind_checkbg_theme3);
                break;
            case 3:
                checkBox.setButtonDrawable(R.drawable.notification_remind_checkbg_theme4);
                break;
            // Any other index keeps the current button drawable.
            default:
                break;
        }
    }
}
