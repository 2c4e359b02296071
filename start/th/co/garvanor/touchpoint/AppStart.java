/*
 * Drives the started app through a script of calls and prints what each call leads to. start()
 * builds the running app and the JS event listener, switches WorkManager to its test mode, then
 * handles each ';'-separated call in turn. It tokenizes the call and hands it to run(), which
 * either changes device state or reaches call(); call() finds a public method by name and argument
 * count and invokes it reflectively. settle() then lets the main looper and background threads
 * finish, and reports the newest permission request, a started screen, the collected events and
 * the latest toast. The fields hold the app, its activity, modules and events for all of these
 * methods, so start() fills them before any call runs.
 */
package th.co.garvanor.touchpoint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.elrivel.distancesdk.main.StepDistance;
import com.elrivel.distancesdk.main.StepFitnessWorker;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The app's start on Robolectric, the Android host here: MainApplication from the manifest,
 * MainActivity launched to resumed, then, as React Native's bridge would, a ReactApplicationContext
 * resumed with MainActivity and the native modules built from MainApplication's packages.
 * React Native's JS engine can't load on the JVM, so this plays the JS side: it runs the calls of
 * the system property "calls" (separated by ';') with its own Promise and Callback, and prints
 * what comes back and the events that reach it, as the tests hear them. README lists the calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningApp.PureJavaMaps.class, instrumentedPackages = "com.facebook.react.bridge")
public class AppStart {
  /**
   * A token is either a double-quoted run, kept without its quotes so it may hold spaces, or a run
   * of non-space characters; e.g. Mod.save "a b" 3 gives Mod.save, a b and 3. Quotes don't protect
   * ';', since calls are split on it before tokenizing.
   */
  private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

  private RunningApp app;
  private MainActivity activity;
  /**
   * The request already printed; the shadow keeps returning the last request, so without this each
   * later settle() would print it again.
   */
  private ShadowActivity.PermissionsRequest lastRequest;
  private Map<String, NativeModule> modules;
  private RunningApp.JsEvents js;

  @Test
  public void start() throws Exception {
    // With the log property set, Android's log lines also go to standard output, mixed with the
    // "[start]" lines.
    ShadowLog.stream = System.getProperty("log") != null ? System.out : null;
    app = new RunningApp(); // as the tests start it
    activity = app.activity;
    modules = app.modules;
    js = new RunningApp.JsEvents(app); // the JS side hearing the modules' events
    // the scheduler, running the work on its own threads
    WorkManagerTestInitHelper.initializeTestWorkManager(activity.getApplication(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    say(activity.getApplication().getClass().getSimpleName() + " created; MainActivity "
        + activity.getLifecycle().getCurrentState() + ", getInstance() is it: "
        + (MainActivity.getInstance() == activity));
    say("ReactApplicationContext resumed with MainActivity; modules of MainApplication's packages: " + modules.keySet());

    String calls = System.getProperty("calls", "");
    // Blank pieces, such as after a trailing ';' or when the property is unset, are skipped.
    for (String call : calls.split(";")) {
      if (!call.isBlank()) {
        say("> " + call.trim());
        try {
          run(tokens(call));
        } catch (InvocationTargetException e) {
          say("threw " + e.getCause());
        }
        // Settling after every call, failed or not, ties what it prints to that call.
        settle();
      }
    }
  }

  private void run(List<String> words) throws Exception {
    String head = words.get(0);
    List<String> args = words.subList(1, words.size());
    switch (head) {
      case "setting": // a Settings.Secure value, e.g. default_input_method
        // With only a name, the setting is stored as null.
        Settings.Secure.putString(activity.getContentResolver(), args.get(0), args.size() > 1 ? args.get(1) : null);
        return;
      case "install": // a package on the device
        PackageInfo info = new PackageInfo();
        info.packageName = args.get(0);
        shadowOf(activity.getPackageManager()).installPackage(info);
        return;
      case "tags": // the build's signing tags
        ShadowBuild.setTags(args.get(0));
        return;
      case "grant": // a runtime permission granted beforehand
        shadowOf(activity.getApplication()).grantPermissions(args.get(0));
        return;
      case "rationale": // the system would show a rationale for this permission
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(args.get(0), true);
        return;
      case "focus": // the window gains or loses focus, e.g. under the keyboard picker
        ShadowViewRootImpl root = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(Boolean.parseBoolean(args.get(0)));
        return;
      case "walk": // STEPS METRES HOURS_AGO: the user's walking, ending that long ago, into Google Fit
        app.walk(Integer.parseInt(args.get(0)), Float.parseFloat(args.get(1)),
            System.currentTimeMillis() - (long) (Double.parseDouble(args.get(2)) * TimeUnit.HOURS.toMillis(1)));
        return;
      case "host": // React Native's host: "destroy" leaves the modules without an activity, "resume" gives them MainActivity again
        if (args.get(0).equals("destroy")) app.context.onHostDestroy(); else app.context.onHostResume(activity);
        return;
      case "work": // WorkManager runs the scheduled background sync
        work();
        return;
      default:
        // A head such as "Vitals.read" names the target before the first dot and the method after
        // it; MainActivity and StepDistance are reached directly, anything else is looked up among
        // the modules by name.
        int dot = head.indexOf('.');
        String target = head.substring(0, dot);
        call(target.equals("MainActivity") ? activity
            : target.equals("StepDistance") ? StepDistance.Companion.getInstance()
            : modules.get(target), head.substring(dot + 1), args);
    }
  }

  private void call(Object target, String name, List<String> args) throws Exception {
    // Takes the first public method, inherited ones included, whose name and argument count fit;
    // getMethods has no fixed order, so which of two such overloads runs is not determined here.
    for (Method method : target.getClass().getMethods()) {
      Class<?>[] types = method.getParameterTypes();
      int last = types.length - 1;
      // A trailing Promise or Callback is not written in the call but filled in, so "Vitals.read
      // 7" fits read(int, Promise) as well as read(int).
      boolean answers = last >= 0 && (types[last] == Promise.class || types[last] == Callback.class);
      if (!method.getName().equals(name) || types.length - (answers ? 1 : 0) != args.size()) {
        continue;
      }
      Object[] values = new Object[types.length];
      for (int i = 0; i < args.size(); i++) {
        values[i] = value(types[i], args.get(i));
      }
      if (answers) {
        values[last] = new PrintingAnswer();
      }
      // An exception from the method arrives wrapped in InvocationTargetException, which start()
      // prints.
      Object result = method.invoke(target, values);
      // A void method prints nothing; any other prints its result, null included.
      if (method.getReturnType() != void.class) {
        say("returned " + result);
      }
      return;
    }
    throw new IllegalArgumentException("no " + name + " with " + args.size() + " arguments on " + target);
  }

  /**
   * Converts one token to the parameter type: "null" gives null for any type, a Context parameter
   * always gets MainActivity whatever was written, comma lists become arrays ("1,2,3" gives {1, 2,
   * 3} for int[]), and any other type gets the text unchanged.
   */
  private Object value(Class<?> type, String text) {
    if (text.equals("null")) return null;
    if (type == int.class || type == Integer.class) return Integer.parseInt(text);
    if (type == long.class) return Long.parseLong(text);
    if (type == boolean.class) return Boolean.parseBoolean(text);
    if (type == double.class) return Double.parseDouble(text);
    if (type == Context.class) return activity;
    if (type == String[].class) return text.split(",");
    if (type == int[].class) return Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
    return text;
  }

  private void work() throws Exception {
    TestDriver driver = WorkManagerTestInitHelper.getTestDriver(activity);
    // WorkManager tags each request with its worker's class name, so this finds every
    // StepFitnessWorker request in any state; get() waits for the lookup.
    for (WorkInfo info : WorkManager.getInstance(activity).getWorkInfosByTag(StepFitnessWorker.class.getName()).get()) {
      say("running " + StepFitnessWorker.class.getSimpleName() + " " + info.getId());
      // Periodic work runs only once both its constraints and its period delay count as met; it
      // then runs on the preserved executors, and its results show in the settle() that follows.
      driver.setAllConstraintsMet(info.getId());
      driver.setPeriodDelayMet(info.getId());
    }
  }

  /** Runs the main looper, its clock going with real time, until 1 s passes with nothing to do (5 s at most). */
  private void settle() throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    long start = System.currentTimeMillis();
    long quietSince = start;
    // Each pass advances the looper's clock by 50 ms and sleeps 50 ms, so tasks posted from worker
    // threads get time to arrive; any pending or scheduled task restarts the quiet second. E.g. a
    // task due in 300 ms keeps the loop going until about 1.3 s, while a looper that keeps
    // rescheduling is cut off at 5 s.
    while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() - start < 5000) {
      // The next scheduled time is zero when nothing is queued, so only an idle looper with
      // nothing scheduled counts as quiet.
      if (!looper.isIdle() || looper.getNextScheduledTaskTime().toMillis() != 0) {
        quietSince = System.currentTimeMillis();
      }
      looper.idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request != null && request != lastRequest) {
      say("asked for " + Arrays.toString(request.requestedPermissions) + " under request code " + request.requestCode);
      lastRequest = request;
    }
    // Taking the intent consumes it, so at most one started screen is reported per call; one
    // without an explicit component isn't printed.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    if (started != null && started.intent.getComponent() != null) { // a screen of another app
      say("started " + started.intent.getComponent().getShortClassName() + " for result under request code " + started.requestCode);
    }
    for (String event : js.events) {
      say("event " + event);
    }
    // Clearing keeps each call's events with that call.
    js.events.clear();
    // Only the newest toast is read; resetting keeps it from being printed again after the next
    // call.
    String toast = ShadowToast.getTextOfLatestToast();
    if (toast != null) {
      say("toast: " + toast);
      ShadowToast.reset();
    }
  }

  private static List<String> tokens(String call) {
    List<String> words = new ArrayList<>();
    Matcher matcher = TOKEN.matcher(call);
    while (matcher.find()) {
      // Group 1 is set only for a quoted token, so quotes never reach the arguments.
      words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
    }
    return words;
  }

  private static void say(String line) {
    // The prefix tells these lines apart from Android's log lines when both go to standard output.
    System.out.println("[start] " + line);
  }

  /** What JS gets back, printed as it comes. */
  private static final class PrintingAnswer extends RunningApp.Answer {
    @Override public void invoke(Object... results) { say("callback " + Arrays.toString(results)); }
    @Override public void resolve(Object value) { say("resolved " + value); }
    @Override public void reject(String code, String message) { say("rejected " + code + ": " + message); }
  }
}
