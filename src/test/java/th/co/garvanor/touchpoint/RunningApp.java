/*
 * Builds the app for each test as a device would start it. First it clears WorkManager's and
 * androidx.startup's singletons so startup runs anew. It then builds and resumes MainActivity and
 * waits out React Native's own context thread. Finally it makes a fresh ReactApplicationContext
 * resumed with the activity and collects the modules of MainApplication's non-Turbo packages by
 * name. Helpers write walks to Google Fit's history, spin the main looper until a condition holds,
 * and capture promise answers and JS events.
 */
package th.co.garvanor.touchpoint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as the tests run it: MainActivity resumed, then, as React Native's bridge would, a
 * context resumed with it and the modules of MainApplication's own packages.
 */
final class RunningApp {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  /**
   * The modules are built with this context. onHostResume and onHostDestroy on it change the
   * activity they see.
   */
  final ReactApplicationContext context;
  /**
   * Keyed by getName, so a later module with the same name replaces the earlier one.
   */
  final Map<String, NativeModule> modules = new HashMap<>();

  RunningApp() throws Exception {
    SoLoader.setInTestMode(); // the host's part: React Native's native loader can't run on the JVM
    // Each test is a new process: no WorkManager, nor the record of its start, is left from an earlier one.
    WorkManagerImpl.setDelegate(null);
    // Clearing the delegate and default instance makes WorkManager uninitialized again, so startup
    // builds one for this test's application.
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    // AppInitializer records which initializers have run. If it were kept, startup would skip
    // WorkManager.
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    // Android creates the manifest's providers as the process starts, Robolectric on first use:
    // androidx.startup's starts WorkManager.
    RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("th.co.garvanor.touchpoint.androidx-startup").close();
    // setup runs create, start, postCreate, resume and visible, so the activity is RESUMED when it
    // returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // React Native builds its JS context on a thread of its own, which dies here for want of its
    // native libraries after marking the bridge loaded: wait for it, and take the mark back.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("create_react_context")) {
        // Joining means the bridge flag below is reset only after the thread has finished setting
        // it.
        thread.join();
      }
    }
    // Reset after the join; an earlier reset could be undone by the still-running thread.
    ReflectionHelpers.setStaticField(ReactBridge.class, "sDidInit", false);
    // The modules see an activity only once onHostResume on this context hands it over.
    context = new ReactApplicationContext(activity.getApplication());
    context.onHostResume(activity);
    // getPackages is protected, so reflection opens it. It is invoked on MainApplication's own
    // host, so the list is the app's.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    for (Object reactPackage : (List<?>) getPackages.invoke(host())) {
      if (!(reactPackage instanceof TurboReactPackage)) { // React Native's own are built by its native side
        for (NativeModule module : ((ReactPackage) reactPackage).createNativeModules(context)) {
          modules.put(module.getName(), module);
        }
      }
    }
  }

  /**
   * Returns the same host object on every call, since MainApplication keeps it in a final field.
   */
  ReactNativeHost host() {
    return ((MainApplication) activity.getApplication()).getReactNativeHost();
  }

  @SuppressWarnings("unchecked")
  <T extends NativeModule> T module(String name) {
    return (T) modules.get(name);
  }

  /** The user's walking, as Google Fit records it. */
  void walk(int steps, float metres, long end) {
    // Both sources share one stream name, and their data types tell steps from distance.
    DataSource stepSource = new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA).setStreamName("walk").build();
    DataSource distanceSource = new DataSource.Builder().setDataType(DataType.TYPE_DISTANCE_DELTA).setStreamName("walk").build();
    // Each point covers the minute ending at end. For example, end at 10:00 gives 09:59 to 10:00,
    // which falls in the hour starting at 09:00.
    for (DataPoint point : new DataPoint[] {
        DataPoint.builder(stepSource).setField(Field.FIELD_STEPS, steps).setTimeInterval(end - 60000, end, TimeUnit.MILLISECONDS).build(),
        DataPoint.builder(distanceSource).setField(Field.FIELD_DISTANCE, metres).setTimeInterval(end - 60000, end, TimeUnit.MILLISECONDS).build()}) {
      // Each point goes in as its own one-point DataSet. The Task that insertData returns is not
      // awaited.
      Fitness.getHistoryClient(activity, null).insertData(DataSet.builder(stepSource).add(point).build());
    }
  }

  /** Runs the main looper until the condition holds, 10 s at most; false if it never did. */
  static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
    // Runs up to 500 rounds of at least 20 ms each, about 10 s. The condition is checked before
    // each round, so one that already holds costs nothing.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // Checked once more so that the last idle round counts.
    return condition.getAsBoolean();
  }

  /** What JS gets back: a promise's value or rejection, or a callback's arguments. */
  static class Answer implements Promise, Callback {
    Object value;
    String rejection;
    Object[] arguments;

    /**
     * Keeps only the latest call; earlier answers are overwritten.
     */
    @Override public void invoke(Object... args) { arguments = args; }
    @Override public void resolve(Object v) { value = v; }
    @Override public void reject(String code, String message) { rejection = code + ": " + message; }
    /**
     * Every reject overload ends in reject(code, message), so rejection is always "code: message",
     * and a null message reads "code: null".
     */
    @Override public void reject(String code, Throwable e) { reject(code, e.getMessage()); }
    @Override public void reject(String code, String message, Throwable e) { reject(code, message); }
    @Override public void reject(Throwable e) { reject("ERROR", e.getMessage()); }
    @Override public void reject(Throwable e, WritableMap userInfo) { reject(e); }
    @Override public void reject(String code, WritableMap userInfo) { reject(code, (String) null); }
    @Override public void reject(String code, Throwable e, WritableMap userInfo) { reject(code, e); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message); }
    @Override public void reject(String code, String message, Throwable e, WritableMap userInfo) { reject(code, message); }
    /**
     * A message alone gets the code ERROR.
     */
    @Override public void reject(String message) { reject("ERROR", message); }
  }

  /**
   * React Native's JS side as far as events go, in place of its native bridge: the current React
   * context, recording what reaches RCTDeviceEventEmitter. Needs {@link PureJavaMaps}.
   */
  static final class JsEvents extends ReactApplicationContext implements RCTDeviceEventEmitter {
    final List<String> events = new ArrayList<>();

    JsEvents(RunningApp app) {
      super(app.activity.getApplication());
      // Makes this object React Native's current context, so events emitted through it are
      // recorded here.
      ReflectionHelpers.setField(app.host().getReactInstanceManager(), "mCurrentReactContext", this);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
      // Answers every JS module class with this object. Only RCTDeviceEventEmitter's cast
      // succeeds; any other throws ClassCastException.
      return type.cast(this);
    }

    @Override
    public void emit(String eventName, Object data) {
      // Records the name and the data's text, e.g. "EventReminder
      // {Permissions=onRequestPermissionsDenied}".
      events.add(eventName + " " + data);
    }
  }

  /** Arguments.createMap() as a pure Java map: React Native's is native. */
  @Implements(Arguments.class)
  public static class PureJavaMaps {
    @Implementation
    public static WritableMap createMap() {
      // JavaOnlyMap prints as its backing Java map, which gives the {key=value} text recorded in
      // events.
      return new JavaOnlyMap();
    }
  }
}
