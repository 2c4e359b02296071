/*
 * Runs the SDK's syncs end to end. setData goes through MainActivity, and the runtime permission
 * and Fit consent are answered through the activity. Fit history is written by RunningApp.walk,
 * and FitnessApiServer on a local port receives the uploads. Each upload is one day's list of
 * hourly records, checked hour by hour. Success shows as a log under "## onsuccess ##" and failure
 * as a toast. The worker tests let WorkManager run the scheduled StepFitnessWorker, with its
 * constraints and period delay forced met.
 */
package th.co.garvanor.touchpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.elrivel.distancesdk.main.DateFormatKt;
import com.elrivel.distancesdk.main.StepDistance;
import com.elrivel.distancesdk.main.StepFitnessWorker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import fitnessapi.FitnessApiServer;

/** The SDK's syncs, through MainActivity as the app joins them, against the Fit and API stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StepDistanceTest {
  private static final long HOUR = TimeUnit.HOURS.toMillis(1);
  private static final String[] ACTIVITY_RECOGNITION = {Manifest.permission.ACTIVITY_RECOGNITION};

  /**
   * Port 0 lets the server pick a free port, read back through port(). Uploads are checked to
   * carry "key-1".
   */
  private FitnessApiServer server = FitnessApiServer.start(0, "key-1");
  private final RunningApp app = new RunningApp();
  private final StepDistance sdk = new StepDistance();
  /**
   * One clock reading per test, used for the hour counts below.
   */
  private final long now = System.currentTimeMillis();

  public StepDistanceTest() throws Exception {
    app.activity.stepDistance = sdk; // a fresh SDK each test, where MainActivity hands its answers
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * Finds local midnight daysAgo days back. Calendar rolls over months and years, so daysAgo 1 on
   * the first of a month gives the last day of the month before.
   */
  private static long midnight(int daysAgo) {
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DAY_OF_MONTH, -daysAgo);
    // Setting year, month and day with a zero time keeps the date; the milliseconds need their own
    // set.
    day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    day.set(Calendar.MILLISECOND, 0);
    return day.getTimeInMillis();
  }

  private void sync(boolean first, long lastUpdate) {
    // Company id 7 and customer key "user-1" come back in every uploaded record, as assertDay
    // checks.
    sdk.setData(app.activity, "http://127.0.0.1:" + server.port() + "/", "api/v1/fitness", "key-1", 7, "user-1", 3,
        DateFormatKt.convertFormat(new Date(lastUpdate)), first, false);
  }

  /** Fit's consent screen was asked for under request code 0; the user agrees. */
  private void consent() {
    // Taking the consent intent removes it from Robolectric's queue, so a second sync's consent is
    // the next one.
    ShadowActivity.IntentForResult consent = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals(0, consent.requestCode);
    // RESULT_OK under code 0 lets the SDK go on to read Fit and upload.
    app.activity.onActivityResult(0, Activity.RESULT_OK, null);
  }

  private static boolean succeeded() {
    // Success means at least one line was logged under this tag during the test.
    return !ShadowLog.getLogsForTag("## onsuccess ##").isEmpty();
  }

  /** The records of each upload. */
  @SuppressWarnings("unchecked")
  private List<List<Map<String, Object>>> uploads() {
    List<List<Map<String, Object>>> days = new ArrayList<>();
    for (FitnessApiServer.Upload upload : server.uploads()) {
      assertEquals("/api/v1/fitness", upload.path);
      // Gson reads JSON numbers as Double, which is why the checks compare 7.0 and doubles.
      days.add((List<Map<String, Object>>) new Gson().fromJson(upload.body, Map.class).get("fitnessData"));
    }
    return days;
  }

  /** One day's records: one per hour from the given one, each from midnight, the last with these totals. */
  private static void assertDay(List<Map<String, Object>> records, long firstHourEnd, int count, double steps, double km) {
    assertEquals(count, records.size());
    for (int i = 0; i < count; i++) {
      Map<String, Object> record = records.get(i);
      // Record i ends i hours after firstHourEnd. With midnight plus one hour less one second,
      // record 0 ends at 00:59:59 and record 1 at 01:59:59.
      assertEquals(DateFormatKt.dayFitness(new Date(firstHourEnd + i * HOUR)), record.get("to"));
      // Every record starts at its day's midnight, taken from the first ten characters of to, so
      // its totals run from midnight.
      assertEquals(((String) record.get("to")).substring(0, 10) + "T00:00:00", record.get("from"));
      assertEquals(7.0, record.get("companyId"));
      assertEquals("user-1", record.get("customerRefKey"));
      assertEquals("android", record.get("osType"));
    }
    // Only the last record's totals are checked, as they cover the day up to its hour.
    assertEquals(steps, records.get(count - 1).get("step"));
    // Distance arrives in kilometres, so 900 m is 0.9; the delta absorbs float rounding.
    assertEquals(km, (Double) records.get(count - 1).get("distance"), 0.001);
  }

  private void firstSync() throws InterruptedException {
    shadowOf(app.activity.getApplication()).grantPermissions(ACTIVITY_RECOGNITION);
    // Ends halfway through the first hour, or halfway to now when under an hour has passed. At
    // 00:40 that is 00:20, so the walk is always in the past.
    app.walk(1200, 900, midnight(0) + Math.min(HOUR / 2, (now - midnight(0)) / 2));
    // Yesterday at 10:00 and the day before at 20:00, giving whole-day totals of 3000 and 500.
    app.walk(3000, 2500, midnight(1) + 10 * HOUR);
    app.walk(500, 400, midnight(2) + 20 * HOUR);
    // The permission was granted above, so no dialog comes first and the next activity is Fit's
    // consent.
    sync(true, now);
    consent();
    assertTrue(RunningApp.idleUntil(StepDistanceTest::succeeded));
  }

  @Test
  public void firstSyncUploadsTodayAndTheTwoDaysBeforeThenSchedulesTheWorker() throws Exception {
    firstSync();
    List<List<Map<String, Object>>> days = uploads();
    assertEquals(3, days.size());
    // Hours from midnight through the current one: at 14:25, 14 + 1 = 15 records.
    int hoursToday = (int) ((now - midnight(0)) / HOUR) + 1;
    assertDay(days.get(0), midnight(0) + HOUR - 1000, hoursToday, 1200, 0.9);
    assertDay(days.get(1), midnight(1) + HOUR - 1000, 24, 3000, 2.5);
    assertDay(days.get(2), midnight(2) + HOUR - 1000, 24, 500, 0.4);
    // The key handed to setData reaches the server with the upload.
    assertEquals("key-1", server.uploads().get(0).apiKey);

    // The worker is tagged with its class name. Exactly one enqueued shows that the first sync
    // scheduled it once.
    List<WorkInfo> work = WorkManager.getInstance(app.activity).getWorkInfosByTag(StepFitnessWorker.class.getName()).get();
    assertEquals(1, work.size());
    assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
  }

  @Test
  public void laterSyncUploadsEachDayBackToLastUpdate() throws Exception {
    shadowOf(app.activity.getApplication()).grantPermissions(ACTIVITY_RECOGNITION);
    app.walk(800, 600, midnight(2) + 12 * HOUR);
    // lastUpdate is 09:00 two days back. That oldest day runs from 09:00–09:59:59 to 23:59:59, 15
    // records, and yesterday is a whole day.
    sync(false, midnight(2) + 9 * HOUR);
    consent();
    assertTrue(RunningApp.idleUntil(StepDistanceTest::succeeded));
    List<List<Map<String, Object>>> days = uploads();
    assertEquals(3, days.size());
    assertEquals(24, days.get(1).size());
    // The 800 steps from 11:59 to 12:00 are in the last record's total.
    assertDay(days.get(2), midnight(2) + 10 * HOUR - 1000, 15, 800, 0.6);
  }

  @Test
  public void laterSyncOnTheSameDayUploadsTheHoursSinceLastUpdate() throws Exception {
    shadowOf(app.activity.getApplication()).grantPermissions(ACTIVITY_RECOGNITION);
    // Whole hours since midnight. lastUpdate is half of them, e.g. at 14:25 hourNow is 14 and
    // lastUpdate is 07:00.
    int hourNow = (int) ((now - midnight(0)) / HOUR);
    sync(false, midnight(0) + hourNow / 2 * HOUR);
    consent();
    assertTrue(RunningApp.idleUntil(StepDistanceTest::succeeded));
    List<List<Map<String, Object>>> days = uploads();
    assertEquals(1, days.size());
    // Covers hour hourNow/2 through hourNow, e.g. 14 − 7 + 1 = 8 records. All are zero, since
    // nothing was walked today.
    assertDay(days.get(0), midnight(0) + (hourNow / 2 + 1) * HOUR - 1000, hourNow - hourNow / 2 + 1, 0, 0);
  }

  /** The SDK's first sync, then WorkManager runs the worker that it scheduled, on a thread of its own. */
  private WorkInfo firstSyncThenWork(boolean apiUp) throws Exception {
    // PRESERVE_EXECUTORS keeps WorkManager's own executors, so the worker runs off the main thread
    // and the test waits with idleUntil.
    WorkManagerTestInitHelper.initializeTestWorkManager(app.activity, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    firstSync();
    // Stopping the server after the first sync leaves the worker's upload without a server to
    // reach.
    if (!apiUp) {
      server.stop();
    }
    WorkInfo work = WorkManager.getInstance(app.activity).getWorkInfosByTag(StepFitnessWorker.class.getName()).get().get(0);
    // Forcing the constraints and the period delay met starts the periodic work now.
    WorkManagerTestInitHelper.getTestDriver(app.activity).setAllConstraintsMet(work.getId());
    WorkManagerTestInitHelper.getTestDriver(app.activity).setPeriodDelayMet(work.getId());
    return work;
  }

  /** Whether the work waits for a second attempt: the first ended asking for a retry. */
  private boolean retryDue(WorkInfo work) {
    try {
      WorkInfo info = WorkManager.getInstance(app.activity).getWorkInfoById(work.getId()).get();
      // After a success, periodic work also returns to ENQUEUED but with its attempt count back at
      // 0, so 1 marks a retry.
      return info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 1;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void backgroundWorkerUploadsSinceLastUpdateForTheUser() throws Exception {
    firstSyncThenWork(true);
    // Six uploads: three from the first sync and three from the worker.
    assertTrue(RunningApp.idleUntil(() -> server.uploads().size() == 6));
    List<List<Map<String, Object>>> days = uploads();
    // The worker's oldest day is again the day before yesterday, in full.
    assertDay(days.get(5), midnight(2) + HOUR - 1000, 24, 500, 0.4);
    // The worker uploads as many of today's records as the first sync did.
    assertEquals(days.get(3).size(), days.get(0).size());
  }

  @Test
  public void backgroundWorkerAsksForARetryWhenTheUploadFails() throws Exception {
    WorkInfo work = firstSyncThenWork(false);
    // With the API down, the worker ends its run asking for a retry.
    assertTrue(RunningApp.idleUntil(() -> retryDue(work)));
  }

  @Test
  @Config(shadows = RunningApp.PureJavaMaps.class, instrumentedPackages = "com.facebook.react.bridge")
  public void permissionAnswersGoOnToFitSignInOrReachJs() {
    // Installed before the sync, so the SDK's JS events are recorded.
    RunningApp.JsEvents js = new RunningApp.JsEvents(app);
    int[] heard = {-1};
    // The listener hears every permission result with its code, and the activity's own handling
    // still runs after it.
    app.activity.setPermissionListener((code, permissions, results) -> {
      heard[0] = code;
      return true;
    });
    sync(true, now);
    ShadowActivity.PermissionsRequest ask = shadowOf(app.activity).getLastRequestedPermission();
    // The permission request uses code 0, the same code as Fit's consent screen.
    assertEquals(0, ask.requestCode);
    assertArrayEquals(ACTIVITY_RECOGNITION, ask.requestedPermissions);
    shadowOf(app.activity).getNextStartedActivityForResult(); // the permission dialog

    // An empty result array reaches the listener but sends nothing to JS.
    app.activity.onRequestPermissionsResult(0, ACTIVITY_RECOGNITION, new int[0]);
    assertEquals(0, heard[0]);
    assertTrue(js.events.isEmpty());
    app.activity.onRequestPermissionsResult(0, ACTIVITY_RECOGNITION, new int[] {PackageManager.PERMISSION_DENIED});
    // A denial sends one EventReminder and starts no consent screen.
    assertEquals(Arrays.asList("EventReminder {Permissions=onRequestPermissionsDenied}"), js.events);
    assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    app.activity.onRequestPermissionsResult(0, ACTIVITY_RECOGNITION, new int[] {PackageManager.PERMISSION_GRANTED});
    // A grant goes straight on to Fit's sign-in screen.
    ShadowActivity.IntentForResult consent = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals("SignInHubActivity", consent.intent.getComponent().getShortClassName().replaceAll(".*\\.", ""));

    // Once Android would show the rationale, a new sync sends onRequestRuntimePermissionsDenied to
    // JS.
    shadowOf(app.activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACTIVITY_RECOGNITION[0], true);
    sync(true, now);
    assertEquals("EventReminder {Permissions=onRequestRuntimePermissionsDenied}", js.events.get(1));
  }

  @Test
  public void refusedConsentIsLoggedAndNothingUploads() throws Exception {
    shadowOf(app.activity.getApplication()).grantPermissions(ACTIVITY_RECOGNITION);
    sync(true, now);
    shadowOf(app.activity).getNextStartedActivityForResult();
    // A cancelled consent is logged under oAuthErrorMsg.
    app.activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
    assertFalse(ShadowLog.getLogsForTag("oAuthErrorMsg").isEmpty());
    // Runs the posted work, so an upload would show if one had been started.
    ShadowLooper.idleMainLooper();
    assertTrue(server.uploads().isEmpty());
    assertFalse(succeeded());
  }

  @Test
  public void uploadFailureShowsTheErrorAsAToastAndASyncAgainStartsAnew() throws Exception {
    String port = String.valueOf(server.port());
    // The port is kept, so the toast can be checked for it and the server restarted on it.
    server.stop();
    shadowOf(app.activity.getApplication()).grantPermissions(ACTIVITY_RECOGNITION);
    sync(true, now);
    consent();
    assertTrue(RunningApp.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
    // The toast text is the assertion message, so a failure shows what was toasted.
    assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(port));

    server = FitnessApiServer.start(Integer.parseInt(port), "key-1");
    // A second first sync after the failure uploads all three days in full.
    sync(true, now);
    consent();
    assertTrue(RunningApp.idleUntil(StepDistanceTest::succeeded));
    List<List<Map<String, Object>>> days = uploads();
    assertEquals(3, days.size());
    assertEquals((int) ((now - midnight(0)) / HOUR) + 1, days.get(0).size());
  }
}
