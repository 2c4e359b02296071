package th.co.garvanor.touchpoint;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.PermissionListener;
import com.elrivel.distancesdk.main.StepDistance;

import th.co.garvanor.touchpoint.health.HealthCallback;
import th.co.garvanor.touchpoint.health.HealthModule;

public class MainActivity extends ReactActivity implements  StepDistance.StepDistanceInterface {
   
   StepDistance stepDistance = new StepDistance();
   HealthCallback healthCallback;

   private static MainActivity instance;
   private PermissionListener listener;
   private boolean runningQOrLater = true;

  public MainActivity () {

  }

  /**
   * Whatever is passed here is replaced in onCreate by StepDistance.Companion.getInstance().
   */
  public MainActivity (StepDistance stepDistance) {
    this.stepDistance = stepDistance;
  }

  @Override
   protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of savedInstanceState means saved view state is never restored. The
    // activity always starts fresh.
    super.onCreate(null);
   
    // Hide the recents preview on Android 13+ (API 33+)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // On API 33+ this one call keeps the recents preview hidden. The FLAG_SECURE toggling below
      // applies only to older versions.
      setRecentsScreenshotEnabled(false);
    } else {
      // For older versions, mark the window secure instead
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }
    
    stepDistance = StepDistance.Companion.getInstance();
    healthCallback = new HealthModule();
    // getInstance returns null until the first onCreate, and after that the most recently created
    // activity.
    instance = this;
  }
  
  @Override
  public void onUserLeaveHint() {
    // Ensure app recents preview protection is active when leaving (API < 33)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      // The flag is set before super runs, so the window is already secure when the app heads to
      // the background.
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }
    super.onUserLeaveHint();
  }
  
  @Override
  protected void onPause() {
    // Ensure app recents preview protection is active when pausing (API < 33)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
      super.onResume();
     // Clear FLAG_SECURE while the app is in the foreground (API < 33)
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        // This undoes the flag set in onCreate, onPause and onUserLeaveHint. Screenshots stay
        // allowed while in the foreground, and the recents preview stays blank.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
      }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
  }
  @Override
  protected void onStop() {
      super.onStop();
  }

   public void setPermissionListener(PermissionListener listener) {
      this.listener = listener;
   }

   @Override
   public void onCheckPermissionApprove() {
      stepDistance.onPermissionApprovedContinue(permissionApproved());
   }

   @Override
   public void onRequestPermissionsDenied( ) {
      // The current React context can be null if React has not started yet. That null is passed
      // through to healthCallback.
      ReactApplicationContext reactApplicationContext = (ReactApplicationContext) getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
      healthCallback.onRequestPermissionsDenied(reactApplicationContext);
   }

   @Override
   public void onRequestRuntimePermissionsDenied(int requestCode) {
      ReactApplicationContext reactApplicationContext = (ReactApplicationContext) getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
      healthCallback.onRequestRuntimePermissionsDenied(reactApplicationContext);
   }

   @Override

   public  void onSuccess () {

      Log.d("## onsuccess ##" , ">>>> <<<<");
   }

   private boolean permissionApproved() {
      return !runningQOrLater || ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
   }

   @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only request code 0 is forwarded to stepDistance. Results for any other code go to super
    // alone.
    if (requestCode == 0) {
        stepDistance.onActivityResultContinue(
            requestCode,
            resultCode,
            intent
        );
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The SDK asks for ACTIVITY_RECOGNITION under request code 0, as for its Fit consent.
    if (requestCode == 0) {
        stepDistance.onRequestPermissionsContinue(requestCode, permissions, grantResults);
    }
    if (listener != null && listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
        listener = null;
    }
  }

   public static MainActivity getInstance () {
      
      return instance;
   }

   /**
    * Returns the name of the main component registered from JavaScript. This is used to schedule
    * rendering of the component.
    */
   @Override
   protected String getMainComponentName() {
      // This must match the component name registered on the JavaScript side, or nothing renders.
      return "TOUCH_POINT";
   }

   /**
    * Returns the instance of the {@link ReactActivityDelegate}.
    */
   @Override
   protected ReactActivityDelegate createReactActivityDelegate() {
      return new ReactActivityDelegate(this, getMainComponentName());
   }
}
