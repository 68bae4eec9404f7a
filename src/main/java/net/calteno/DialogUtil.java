package net.calteno;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;

import com.quaviro.internal.widget.ButtonBarLayout;

/**
 * Gives a shown dialog the app's dialog look.
 */
public class DialogUtil {

    /** The 280 dp width of the app's other dialogs, as tall as the content. */
    public static void fitWidth(AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ButtonBarLayout.dpToPx(dialog.getContext(), 280),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** The skin's dialog text colour on the dialog's buttons. */
    public static void applyTheme(AlertDialog dialog) {
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL};
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            if (button != null) {
                SkinStyles.applyTextStyle(dialog.getContext(), button);
            }
        }
    }
}
