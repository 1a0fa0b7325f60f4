/*
 * Turns the stored appearance choice (dark, light or system) into a night-mode decision and colors
 * an activity's system bars to match. savedAppearance is the one place the value is read, so
 * isDarkMode, themeMode and applyTheme all agree on it. Only isDarkMode reads the device uiMode,
 * and only when the choice is system.
 */
package id.saku.money;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

public final class AppearanceTheme {
    public static final AppearanceTheme INSTANCE = new AppearanceTheme();
    private AppearanceTheme() {}

    public final String savedAppearance(Context context) {
        String value = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
            .getString("saku-appearance-v1", "system");
        return value != null ? value : "system";
    }

    public final boolean isDarkMode(Context context) {
        String appearance = savedAppearance(context);
        // Any stored value other than dark or light, including unknown strings, falls through to
        // the device night-mode setting.
        if ("dark".equals(appearance)) return true;
        if ("light".equals(appearance)) return false;
        int mode = context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    public final int themeMode(Context context) {
        String appearance = savedAppearance(context);
        if ("dark".equals(appearance)) return AppCompatDelegate.MODE_NIGHT_YES;
        if ("light".equals(appearance)) return AppCompatDelegate.MODE_NIGHT_NO;
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    public final void applyTheme(Activity activity) {
        boolean isDarkMode = isDarkMode(activity);
        
        int statusBarColor;
        if (isDarkMode) {
            statusBarColor = 0xFF101D18;
        } else {
            statusBarColor = 0xFFF7F6F0;
        }
        // Both bars get the same color, and navigation bar contrast enforcement is turned off so
        // the system draws no scrim over it.
        activity.getWindow().setStatusBarColor(statusBarColor);
        activity.getWindow().setNavigationBarColor(statusBarColor);
        activity.getWindow().setNavigationBarContrastEnforced(false);
        
        // The light-bar flags ask for dark icons, so they are set only for the light palette;
        // passing 0 clears them.
        activity.getWindow().getDecorView().setSystemUiVisibility(!isDarkMode
            ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            : 0);
    }
}
