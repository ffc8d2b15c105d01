/*
 * Static helpers that read and write string, boolean and long values in one private
 * SharedPreferences file named prc, and that keep a per-install UUID in it. Each call opens the
 * file from the given context. Writes use apply, so they reach disk asynchronously, while later
 * reads in the same process see them at once.
 */
package agency.ratin.ratinads;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class PrefsUtils {

    public final static String UUID = "UUID";
    private static Gson gson = new Gson();

    /**
     * Returns the stored UUID, or creates a random one, stores it and returns it. A stored empty
     * string counts as absent, so it gets replaced by a new UUID.
     */
    public static String generateUUID(Context context) {
        if (getFromPrefs(context, UUID, "").equals("")) {
            String uuid = java.util.UUID.randomUUID().toString();
            saveToPrefs(context, UUID, uuid);
            return uuid;
        } else return getFromPrefs(context, UUID, "");
    }

    public static String getFromPrefs(Context context, String key, String def) {
        SharedPreferences sharedPref = context.getSharedPreferences("prc", Context.MODE_PRIVATE);
        // getString throws ClassCastException when the key holds a value that is not a string, and
        // the default is returned in that case.
        try {
            return sharedPref.getString(key, def);
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }

    public static void removeFromPrefs(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("prc", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.apply();
    }

    public static void saveToPrefs(Context context, String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences("prc", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static boolean getFromPrefs(Context context, String key, boolean def) {
        SharedPreferences sharedPref = context.getSharedPreferences("prc", Context.MODE_PRIVATE);
        try {
            // Falls back to the default in the same way when the key holds a value that is not a
            // boolean.
            return sharedPref.getBoolean(key, def);
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }

    public static void saveToPrefs(Context context, String key, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences("prc", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void saveToPrefs(Context context, String key, Long value) {
        SharedPreferences sharedPref = context.getSharedPreferences("prc", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.apply();
    }
}
