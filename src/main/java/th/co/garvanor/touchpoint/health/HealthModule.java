/*
 * Exposes a React Native native module named "Health" to JavaScript. It reports whether the Google
 * Fit app package is installed and asks the current activity for the activity recognition runtime
 * permission. When either HealthCallback denial hook is called, it emits an "EventReminder" device
 * event. Callbacks follow an (error, result) argument order.
 */
package th.co.garvanor.touchpoint.health;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.elrivel.distancesdk.main.StepDistance;

import javax.annotation.Nullable;

public class HealthModule extends ReactContextBaseJavaModule implements HealthCallback {
    StepDistance stepDistance;

    public HealthModule() {
    }

    private boolean runningQOrLater = true;

    public HealthModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks up this module by this exact name.
        return "Health";
    }

    /**
     * The package counts as installed exactly when PackageManager can resolve its info. Flags of 0
     * ask for no extra data, and the lookup exception is the only sign that the package is absent.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @ReactMethod
    public void checkGoogleFitInstall(Callback callback) {
        // Both outcomes are passed as results with a null error, so JavaScript must compare the
        // status string rather than test the error slot.
        boolean isInstalled = isPackageInstalled("com.google.android.apps.fitness", getReactApplicationContext().getPackageManager());
        if (!isInstalled) {
            callback.invoke(null, "FIT_IS_NOT_INSTALL");
        } else {
            callback.invoke(null, "FIT_IS_INSTALLED");
        }
    }


    @ReactMethod
    public void authentication(String buildStyle, Callback callback) {
        try {
            boolean isInstalled = isPackageInstalled("com.google.android.apps.fitness", this.getCurrentActivity().getApplicationContext().getPackageManager());
            if (!isInstalled) {
                callback.invoke(null, "FIT_IS_NOT_INSTALL");
            } else {
                callback.invoke(null, "-- success --");
            }
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    @ReactMethod
    public void checkPermissionAgain() {
        permissionApproved();
    }

    @Override
    public void onRequestPermissionsDenied(ReactApplicationContext reactContext) {
        // The payload's single Permissions key names which denial happened, so EventReminder
        // listeners can tell the two hooks apart.
        WritableMap params = Arguments.createMap();
        params.putString("Permissions", "onRequestPermissionsDenied");
        sendEvent(reactContext, "EventReminder", params);
    }

    @Override
    public void onRequestRuntimePermissionsDenied(ReactApplicationContext reactContext) {
        WritableMap params = Arguments.createMap();
        params.putString("Permissions", "onRequestRuntimePermissionsDenied");
        sendEvent(reactContext, "EventReminder", params);
    }

    private void permissionApproved() {
        Activity currentAct = getCurrentActivity();
        // With no attached activity the request is skipped, and neither an event nor a callback
        // tells JavaScript.
        if (currentAct != null) {
            ActivityCompat.requestPermissions(
                    currentAct,
                    new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION},
                    1000);
        }
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        // Emits through the context passed in rather than the module's own, so the caller picks
        // which React context receives the event.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
