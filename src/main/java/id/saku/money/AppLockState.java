/*
 * Reports whether app lock is switched on by reading a JSON record from the CapacitorStorage
 * shared preferences and returning its enabled flag.
 */
package id.saku.money;

import android.content.Context;

import org.json.JSONObject;

public final class AppLockState {
    public static final AppLockState INSTANCE = new AppLockState();
    private AppLockState() {}

    public final boolean isAppLockEnabled(Context context) {
        String raw = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
            .getString("saku-app-lock-v1", null);
            
        if (raw == null) return false;
        // Malformed JSON or an absent enabled field both yield false, so the lock counts as off.
        try {
            JSONObject obj = new JSONObject(raw);
            return obj.optBoolean("enabled", false);
        } catch (Throwable t) {
            return false;
        }
    }
}
