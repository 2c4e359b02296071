/*
 * Declares two hooks, each taking the React context, for reporting denied permission requests and
 * denied runtime permission requests.
 */
package th.co.garvanor.touchpoint.health;

import com.facebook.react.bridge.ReactApplicationContext;

public interface HealthCallback {
    void onRequestPermissionsDenied(ReactApplicationContext reactContext);
    void onRequestRuntimePermissionsDenied(ReactApplicationContext reactContext);
}
