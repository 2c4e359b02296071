/*
 * Tests JailBreakManager. It covers the root answer from the build tags and the keyboard answers
 * from the Settings.Secure default input method. It also covers allowlist matching, the keyboard
 * picker's promise that waits for window focus, and closing the app. One Answer serves as the
 * promise within each test, so every call overwrites value.
 */
package th.co.garvanor.touchpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.ViewRootImpl;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
public class RootedModuleTest {
  /**
   * Field order matters: app must be built before module is read from it.
   */
  private final RunningApp app = new RunningApp();
  private final RootedModule module = app.module("JailBreakManager");
  private final RunningApp.Answer answer = new RunningApp.Answer();

  public RootedModuleTest() throws Exception {
  }

  private void setKeyboard(String inputMethod) {
    // Written as "package/.Service", the form whose part before the slash the module reports.
    Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, inputMethod);
  }

  @Test
  public void isJailBreakFollowsTheBuildsTestKeys() {
    module.isJailBreak(answer);
    // Robolectric's default build has no test-keys tag and none of the su files IRoot looks for.
    assertEquals("NONJAILBREAK", answer.value);

    ShadowBuild.setTags("test-keys");
    module.isJailBreak(answer);
    // Test keys alone are enough for JAILBREAK, since IRoot returns before checking files.
    assertEquals("JAILBREAK", answer.value);
  }

  @Test
  public void isThirdPartyKeyboardGivesThePackageOfTheDefaultInputMethod() {
    module.isThirdPartyKeyboard(answer);
    // With no default input method set, the answer is "unknown" rather than null or a rejection.
    assertEquals("unknown", answer.value);

    setKeyboard("com.example.ime/.Service");
    module.isThirdPartyKeyboard(answer);
    // Only the package, before the slash, is returned.
    assertEquals("com.example.ime", answer.value);
  }

  @Test
  public void hasThirdPartyKeyboardEnabledWhenTheActiveKeyboardMissesTheAllowlist() {
    module.hasThirdPartyKeyboardEnabled(answer);
    assertEquals(false, answer.value);

    setKeyboard("com.example.ime/.Service");
    module.hasThirdPartyKeyboardEnabled(answer);
    assertEquals(true, answer.value);

    // An input method on the allowlist turns the answer back to false.
    setKeyboard("com.google.android.inputmethod.latin/.LatinIME");
    module.hasThirdPartyKeyboardEnabled(answer);
    assertEquals(false, answer.value);
  }

  @Test
  public void isDeviceDefaultKeyboardMatchesTheAllowlistByPrefix() {
    // The true list holds names the module accepts, some longer than an allowlist entry. The false
    // list holds near misses and the empty string, which show where matching stops.
    String[] allowed = {"com.samsung.android.honeyboard", "com.swiftkey.x", "com.android.inputmethod.latin",
        "com.google.android.inputmethodx", "com.samsung.inputmethod", "com.lenovo.ime"};
    for (String packageName : allowed) {
      module.isDeviceDefaultKeyboard(packageName, answer);
      // The package name is the assertion message, so a failure names the entry that failed.
      assertEquals(packageName, true, answer.value);
    }
    for (String packageName : new String[] {"com.evil.keys", "", "com.samsung.inputmethodx", "com.swiftkey"}) {
      module.isDeviceDefaultKeyboard(packageName, answer);
      assertEquals(packageName, false, answer.value);
    }
  }

  @Test
  public void showKeyboardPickerResolvesOnceFocusComesBack() throws Exception {
    // The promise stays open while focus is lost and resolves true only when focus returns.
    module.showKeyboardPicker(answer);
    // Robolectric's ViewRootImpl shadow lets the test fire the focus changes that the picker
    // dialog would cause.
    ShadowViewRootImpl root = Shadow.extract((ViewRootImpl) app.activity.getWindow().getDecorView().getViewRootImpl());
    root.callWindowFocusChanged(false);
    // Idling the main looper runs whatever the focus change posted.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertNull(answer.value);
    root.callWindowFocusChanged(true);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(true, answer.value);
  }

  @Test
  public void showKeyboardPickerRejectsWithoutAnActivity() {
    // With no current activity, Answer joins code and message with a colon, so this is code ERROR
    // with message Activity is null.
    app.context.onHostDestroy();
    module.showKeyboardPicker(answer);
    assertEquals("ERROR: Activity is null", answer.rejection);
  }

  @Test
  public void closeAppFinishesTheActivity() {
    // closeApp finishes the current activity, which isFinishing then reports.
    module.closeApp();
    assertTrue(app.activity.isFinishing());
  }
}
