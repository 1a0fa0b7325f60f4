/*
 * Hosts the Capacitor web app and registers its native plugins. It keeps system bar colors and
 * home-screen widgets in step with the appearance setting, and runs its own splash exit. On exit
 * the splash icon slides and shrinks while a wordmark fades in. The splash then polls the web view
 * until the page reports ready or a deadline passes, and only then fades out and removes itself.
 * onStart and onStop set the public isStarted flag.
 */
package id.saku.money;

import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import com.getcapacitor.BridgeActivity;

import java.time.Duration;
import java.time.Instant;

public class MainActivity extends BridgeActivity {
    /**
     * True from onStart until onStop. It is volatile so reads from other threads see the latest
     * write.
     */
    public static volatile boolean isStarted;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The theme is reapplied here because a system appearance choice follows the device night
        // mode, which a configuration change can flip; widgets are redrawn for the same reason.
        super.onConfigurationChanged(newConfig);
        // Handle configuration changes (e.g., dark/light mode)
        AppearanceTheme.INSTANCE.applyTheme(this);
        WidgetUpdater.INSTANCE.refreshAllWidgets(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the Capacitor bridge that
        // picks them up.
        registerPlugin(LocalStatementAIPlugin.class);
        registerPlugin(GoogleAuthPlugin.class);
        registerPlugin(HomeWidgetPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(NotificationCapturePlugin.class);
        registerPlugin(AppLockPlugin.class);
        super.onCreate(savedInstanceState);

        SplashScreen splashScreen = getSplashScreen();
        // Setting this listener replaces the default splash exit, so the splash view stays on
        // screen until animateSplashExit removes it.
        splashScreen.setOnExitAnimationListener(splashScreenView ->
            animateSplashExit(splashScreenView)
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        AppearanceTheme.INSTANCE.applyTheme(this);
    }

    @Override
    public void onStop() {
        isStarted = false;
        super.onStop();
    }

    // Polls the web view until the app has rendered, giving up once the deadline has passed.
    private void waitForWebReady(final SplashScreenView splashScreenView, final long deadlineMillis, final Runnable onReady) {
        // A missing bridge or an expired deadline runs onReady at once instead of polling again.
        if (getBridge() == null || System.currentTimeMillis() > deadlineMillis) {
            onReady.run();
            return;
        }

        // The script is true only when the document has finished loading, the root element has a
        // child and no element with the loading class remains.
        getBridge().getWebView().evaluateJavascript(
            "document.readyState === 'complete' && !!document.querySelector('#root > *') && !document.querySelector('.loading')",
            result -> {
                // evaluateJavascript hands back the result JSON-encoded, so a boolean true arrives
                // as the string true; anything else, including null, leads to another try 100 ms
                // later.
                if ("true".equals(result)) {
                    onReady.run();
                    return;
                }

                splashScreenView.postDelayed(() -> retryWaitForWebReady(splashScreenView, deadlineMillis, onReady), 100L);
            }
        );
    }

    private void retryWaitForWebReady(final SplashScreenView splashScreenView, final long deadlineMillis, final Runnable onReady) {
        waitForWebReady(splashScreenView, deadlineMillis, onReady);
    }

    // Gives the web content up to three more seconds past the given time to become ready.
    private void waitWithTimeout(final SplashScreenView splashScreenView, final long deadlineMillis, final Runnable onReady) {
        waitForWebReady(splashScreenView, deadlineMillis + 3000L, onReady);
    }

    private void animateSplashExit(final SplashScreenView splashScreenView) {
        final View icon = splashScreenView.getIconView();
        final float animationScale = Settings.Global.getFloat(
            getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        );
        // With no icon to animate, or animations turned off in system settings, the splash is
        // removed at once and no readiness wait happens.
        if (icon == null || animationScale == 0f) {
            splashScreenView.remove();
            return;
        }

        // Sizes and offsets are in dp, scaled by display density. The icon ends 82 dp left of
        // center at 60% scale, and the wordmark moves from 92 dp to 64.5 dp right of center while
        // fading in.
        final float density = getResources().getDisplayMetrics().density;
        final int wordmarkWidth = Math.round(150f * density);
        final int wordmarkHeight = Math.round(49.4f * density);
        final float finalSourceTranslation = -82f * density;
        final float finalLogoTranslation = 64.5f * density;

        final ImageView wordmark = new ImageView(this);
        wordmark.setImageResource(R.drawable.splash_wordmark);
        wordmark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        wordmark.setAlpha(0f);
        wordmark.setTranslationX(92f * density);
        splashScreenView.addView(
            wordmark,
            new FrameLayout.LayoutParams(
                wordmarkWidth,
                wordmarkHeight,
                Gravity.CENTER
            )
        );

        final Instant animationStart = splashScreenView.getIconAnimationStart();
        final Duration animationDuration = splashScreenView.getIconAnimationDuration();
        // When the platform gives no icon animation timing, the end time is 0, so
        // remainingAnimationMs clamps to 0 and the exit starts right away.
        final long animationEndMillis = animationStart != null && animationDuration != null
            ? animationStart.toEpochMilli() + animationDuration.toMillis()
            : 0L;
        final long splashStartMillis = System.currentTimeMillis();
        final long remainingAnimationMs = Math.max(0L, animationEndMillis - splashStartMillis);
        final long exitGapMs = 80L;
        // For example, if 300 ms of the icon animation remain, the icon starts moving at 380 ms
        // and the wordmark at 500 ms.
        final long sourceExitDelayMs = remainingAnimationMs + exitGapMs;
        final long wordmarkDelayMs = 200L;
        final long wordmarkStartDelayMs = remainingAnimationMs + wordmarkDelayMs;
        final PathInterpolator transitionEasing = new PathInterpolator(0.2f, 0f, 0f, 1f);

        icon.animate()
            .setStartDelay(sourceExitDelayMs)
            .setDuration(440)
            .setInterpolator(transitionEasing)
            .translationX(finalSourceTranslation)
            .scaleX(0.6f)
            .scaleY(0.6f)
            .start();

        wordmark.animate()
            .setStartDelay(wordmarkStartDelayMs)
            .setDuration(420)
            .setInterpolator(transitionEasing)
            .translationX(finalLogoTranslation)
            .alpha(1f)
            .start();

        final long minSplashDurationMs = 900L;
        // The deadline counts from now: with remainingAnimationMs at 0 it is 980 ms ahead, and
        // waitWithTimeout later pushes it to 3980 ms.
        final long webReadyDeadline = System.currentTimeMillis() + sourceExitDelayMs + minSplashDurationMs;
        // Icon and wordmark fade out in 200 ms while the whole splash fades in 240 ms, and the
        // view is removed only when that longer fade ends.
        final Runnable removeSplash = () -> {
            icon.animate()
                .setStartDelay(0L)
                .setDuration(200)
                .alpha(0f)
                .start();
            wordmark.animate()
                .setStartDelay(0L)
                .setDuration(200)
                .alpha(0f)
                .start();
            splashScreenView.animate()
                .setStartDelay(0L)
                .setDuration(240)
                .alpha(0f)
                .withEndAction(splashScreenView::remove)
                .start();
        };
        // Polling starts 980 ms after the icon animation would end, after both the 520 ms icon
        // slide and the 620 ms wordmark entry have finished.
        final long settingsExitDelayMs = remainingAnimationMs + 980L;
        splashScreenView.postDelayed(
            () -> waitWithTimeout(splashScreenView, webReadyDeadline, removeSplash),
            settingsExitDelayMs
        );
    }
}
