package id.saku.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The start: MainActivity's bridge with the six plugins. The README's start command runs this. */
    @Test
    public void startsWithTheSixPlugins() {
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            Bridge bridge = app.get().getBridge();
            System.out.println("Saku started: " + app.get().getClass().getName() + " at " + bridge.getLocalUrl());
            for (String plugin : new String[] {"AppLock", "AppUpdate", "LocalStatementAI", "NotificationCapture", "GoogleAuth", "HomeWidget"}) {
                assertNotNull(plugin, bridge.getPlugin(plugin));
                System.out.println("  plugin " + plugin + ": " + bridge.getPlugin(plugin).getInstance().getClass().getSimpleName());
            }
            assertEquals(true, MainActivity.isResumed);
        }
    }

    @Test
    public void appliesTheSavedAppearanceOnStart() {
        TestSupport.storage("saku-appearance-v1", "dark");
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            assertEquals(0xFF101D18, app.get().getWindow().getStatusBarColor());
        }
        TestSupport.storage("saku-appearance-v1", "light");
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            assertEquals(0xFFF7F6F0, app.get().getWindow().getStatusBarColor());
        }
    }
}
