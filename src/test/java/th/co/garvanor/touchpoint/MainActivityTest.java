/*
 * Checks that the app starts as a device would start it. The activity runs under MainApplication
 * and reaches RESUMED. It registers itself as the static instance and names the JS component. It
 * exposes exactly two native modules, and WorkManager is initialized by startup.
 */
package th.co.garvanor.touchpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsResumedWithTheModulesOfMainApplication() throws Exception {
    RunningApp app = new RunningApp();
    assertTrue(app.activity.getApplication() instanceof MainApplication);
    assertEquals(Lifecycle.State.RESUMED, app.activity.getLifecycle().getCurrentState());
    assertSame(app.activity, MainActivity.getInstance());
    assertEquals("TOUCH_POINT", app.activity.getMainComponentName());
    // RunningApp collects only modules from non-Turbo packages, so this set is exactly the app's
    // own.
    assertEquals(new HashSet<>(Arrays.asList("JailBreakManager", "Health")), app.modules.keySet());
    assertTrue(WorkManager.isInitialized());
  }
}
