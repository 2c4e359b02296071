/*
 * Drives the Health module that RunningApp built from MainApplication's packages, reading its
 * callback and promise answers. Installing a package named as Google Fit through Robolectric's
 * package manager switches the module's answers. onHostDestroy on the shared context leaves the
 * module with no current activity. Each test gets a fresh RunningApp from the field initializers,
 * so no state carries between tests.
 */
package th.co.garvanor.touchpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import th.co.garvanor.touchpoint.health.HealthModule;

@RunWith(RobolectricTestRunner.class)
public class HealthModuleTest {
  /**
   * Field initializers run in textual order, so app exists before module is read out of
   * app.modules.
   */
  private final RunningApp app = new RunningApp();
  private final HealthModule module = app.module("Health");

  /**
   * The constructor is only here to declare the exception that RunningApp's constructor throws
   * from the field initializer.
   */
  public HealthModuleTest() throws Exception {
  }

  /**
   * Adds an installed package under Google Fit's name, which is what the module's install checks
   * answer to.
   */
  private void installFit() {
    PackageInfo fit = new PackageInfo();
    fit.packageName = "com.google.android.apps.fitness";
    shadowOf(app.activity.getPackageManager()).installPackage(fit);
  }

  @Test
  public void checkGoogleFitInstallTellsWhetherFitIsInstalled() {
    RunningApp.Answer answer = new RunningApp.Answer();
    module.checkGoogleFitInstall(answer);
    // The callback is error first, so [null, text] is a successful answer carrying the text.
    assertArrayEquals(new Object[] {null, "FIT_IS_NOT_INSTALL"}, answer.arguments);

    installFit();
    module.checkGoogleFitInstall(answer);
    assertArrayEquals(new Object[] {null, "FIT_IS_INSTALLED"}, answer.arguments);

    app.context.onHostDestroy(); // no activity, as at startup or in the background
    // Clearing the arguments proves that the third call answers afresh rather than leaving the
    // earlier array in place.
    answer.arguments = null;
    module.checkGoogleFitInstall(answer);
    // The answer stays FIT_IS_INSTALLED with no current activity.
    assertArrayEquals(new Object[] {null, "FIT_IS_INSTALLED"}, answer.arguments);
  }

  @Test
  public void authenticationAnswersSuccessOnceFitIsInstalled() {
    RunningApp.Answer answer = new RunningApp.Answer();
    module.authentication("release", answer);
    // Without Fit, authentication gives the same answer as the install check.
    assertArrayEquals(new Object[] {null, "FIT_IS_NOT_INSTALL"}, answer.arguments);

    installFit();
    module.authentication("release", answer);
    // Once Fit is installed, the answer is the success text.
    assertArrayEquals(new Object[] {null, "-- success --"}, answer.arguments);
  }

  @Test
  public void authenticationWithoutAnActivityAnswersTheError() {
    app.context.onHostDestroy();
    RunningApp.Answer answer = new RunningApp.Answer();
    module.authentication("release", answer);
    // With no activity, the error slot carries the exception's text, starting with its class name,
    // and the result slot is null.
    assertTrue(((String) answer.arguments[0]).startsWith("java.lang.NullPointerException"));
    assertNull(answer.arguments[1]);
  }

  @Test
  public void checkPermissionAgainAsksForActivityRecognitionUnderCode1000() {
    app.context.onHostDestroy();
    module.checkPermissionAgain();
    // With no activity, no permission is requested at all.
    assertNull(shadowOf(app.activity).getLastRequestedPermission());

    app.context.onHostResume(app.activity);
    module.checkPermissionAgain();
    ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
    // The module asks under request code 1000, and the result comes back to the activity under
    // that code.
    assertEquals(1000, request.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.ACTIVITY_RECOGNITION}, request.requestedPermissions);
  }

  @Test
  @Config(shadows = RunningApp.PureJavaMaps.class, instrumentedPackages = "com.facebook.react.bridge")
  public void deniedPermissionsReachJsAsEventReminder() {
    RunningApp.JsEvents js = new RunningApp.JsEvents(app);
    // Calls the activity's two denial hooks directly. Each reaches JS as one EventReminder event
    // whose map names the hook.
    app.activity.onRequestPermissionsDenied();
    app.activity.onRequestRuntimePermissionsDenied(0);
    assertEquals(Arrays.asList(
        "EventReminder {Permissions=onRequestPermissionsDenied}",
        "EventReminder {Permissions=onRequestRuntimePermissionsDenied}"), js.events);
  }
}
