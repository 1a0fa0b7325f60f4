/*
 * Starts MainActivity under Robolectric and checks what its start sets up: the Capacitor bridge
 * with its plugins, the status bar colour taken from the saved appearance, and the splash screen's
 * exit. The splash helpers build a SplashScreenView on the activity's window and run the
 * activity's exit animation on it directly. page() answers the web page's readiness check and
 * advances the main looper, and a splash counts as removed once it is GONE.
 */
package id.saku.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.window.SplashScreenView;
import com.getcapacitor.Bridge;
import java.time.Duration;
import org.robolectric.util.ReflectionHelpers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The start: MainActivity's bridge with the six plugins. The README's start command runs this. */
    @Test
    public void startsWithTheSixPlugins() {
        // Closing the controller at the end of the try tears the activity down before the next
        // test.
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            Bridge bridge = app.get().getBridge();
            System.out.println("Saku started: " + app.get().getClass().getName() + " at " + bridge.getLocalUrl());
            for (String plugin : new String[] {"AppLock", "AppUpdate", "LocalStatementAI", "NotificationCapture", "GoogleAuth", "HomeWidget"}) {
                assertNotNull(plugin, bridge.getPlugin(plugin));
                System.out.println("  plugin " + plugin + ": " + bridge.getPlugin(plugin).getInstance().getClass().getSimpleName());
            }
            // The activity's static isStarted flag is expected to be true once start has run.
            assertEquals(true, MainActivity.isStarted);
        }
    }

    @Test
    public void appliesTheSavedAppearanceOnStart() {
        // The appearance is read from storage at start, so each stored value needs its own fresh
        // activity.
        TestSupport.storage("saku-appearance-v1", "dark");
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            // Dark gives a status bar colour of 0xFF101D18, and light gives 0xFFF7F6F0.
            assertEquals(0xFF101D18, app.get().getWindow().getStatusBarColor());
        }
        TestSupport.storage("saku-appearance-v1", "light");
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            assertEquals(0xFFF7F6F0, app.get().getWindow().getStatusBarColor());
        }
    }

    private static SplashScreenView splash(MainActivity activity, boolean icon) {
        SplashScreenView.Builder builder = new SplashScreenView.Builder(activity).setBackgroundColor(Color.WHITE);
        // Without an icon no centre view is set, which is the case where the splash leaves at
        // once.
        if (icon) builder.setIconSize(120).setCenterViewDrawable(new ColorDrawable(Color.GREEN));
        SplashScreenView view = builder.build();
        // On a phone the splash view sits on the activity's window.
        ((android.view.ViewGroup) activity.getWindow().getDecorView()).addView(view);
        // Robolectric's splash screen keeps no listener, so the exit animation is run as onCreate's listener runs it.
        ReflectionHelpers.callInstanceMethod(activity, "animateSplashExit", ReflectionHelpers.ClassParameter.from(SplashScreenView.class, view));
        return view;
    }

    private static boolean hasWordmark(SplashScreenView view) {
        // Only direct children are searched, and a match needs an ImageView whose drawable was
        // created from the splash_wordmark resource.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView && ((ImageView) view.getChildAt(i)).getDrawable() != null
                && shadowOf(((ImageView) view.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.splash_wordmark) return true;
        }
        return false;
    }

    private static boolean removed(SplashScreenView view) {
        // The exit hides the view rather than detaching it, so GONE is what counts as removed.
        return view.getVisibility() == android.view.View.GONE;
    }

    /** Answers the splash's readiness check as the web page would, then lets 100 ms pass. */
    private static void page(MainActivity activity, String ready) {
        // Answers the last evaluateJavascript callback, so this must come after the activity has
        // sent its readiness check.
        shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(ready);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void splashShowsTheWordmarkWaitsForThePageThenFades() {
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            SplashScreenView view = splash(app.get(), true);
            assertTrue(hasWordmark(view));
            // After 1,100 ms the activity has evaluated a script that reads document.readyState.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(shadowOf(app.get().getBridge().getWebView()).getLastEvaluatedJavascript().contains("document.readyState"));
            // A "false" answer keeps the splash; after "true", another 300 ms lets the fade finish
            // and hide it.
            page(app.get(), "false");
            assertFalse(removed(view));
            page(app.get(), "true");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertTrue(removed(view));
        }
    }

    @Test
    public void splashGivesUpWaitingAtItsDeadline() throws Exception {
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            SplashScreenView view = splash(app.get(), true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // Each round answers "false", advances the looper 100 ms and sleeps 20 ms of wall
            // time, stopping as soon as the splash is gone; 300 rounds cap the loop.
            for (int i = 0; i < 300 && !removed(view); i++) {
                page(app.get(), "false");
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertTrue(removed(view));
        }
    }

    @Test
    public void splashLeavesAtOnceWithoutIconOrAnimations() {
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            assertTrue(removed(splash(app.get(), false)));
            // With the animator duration scale at 0, even a splash with an icon hides at once, and
            // no wordmark is added.
            Settings.Global.putFloat(app.get().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
            SplashScreenView view = splash(app.get(), true);
            assertTrue(removed(view));
            assertFalse(hasWordmark(view));
        }
    }
}
