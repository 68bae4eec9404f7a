/*
 * Shows short toasts with a custom layout through one shared Toast, which getInstance builds from
 * the application object. The first show inflates layout_toast and builds the Toast; later calls
 * only set new text on the same view and show it again.
 */
package net.calteno;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.App;

public class ToastHelper {

    private static ToastHelper instance;

    public ToastHelper(Context context) {
        super();

        // A null context is rejected at once rather than failing on the first show.
        if (context == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
    }

    public static synchronized ToastHelper getInstance() {
        if (instance == null) {
            instance = new ToastHelper(App.getInstance());
        }
        return instance;
    }

    private final Context context;
    private Toast toast = null;
    private View view = null;
    private TextView messageView = null;

    public void show(int messageId) {
        if (toast == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
            messageView = view.findViewById(R.id.message);
            messageView.setText(context.getString(messageId));
            toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
        } else {
            messageView.setText(context.getString(messageId));
        }

        toast.show();
    }
}
