package net.calteno;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of package names kept as a JSON array in the app's preferences file, "preference_torch".
 */
public class PackageListPrefs {

    /** The stored list, or an empty one when nothing is stored. */
    public static ArrayList<String> loadList(Context context, String key) {
        ArrayList<String> list = new ArrayList<String>();
        String stored = context.getSharedPreferences("preference_torch", Context.MODE_PRIVATE)
                .getString(key, null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                TorchLog.e("loadList: " + e.getMessage());
            }
        }
        return list;
    }

    /** A null list, one that was never loaded, leaves the stored list as it is. */
    public static void saveList(Context context, List<String> list, String key) {
        if (list == null) {
            return;
        }
        context.getSharedPreferences("preference_torch", Context.MODE_PRIVATE).edit()
                .putString(key, new JSONArray(list).toString()).apply();
    }
}
