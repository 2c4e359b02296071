/*
 * Exposes device checks to JavaScript as the native module JailBreakManager: a rooted-device
 * check, lookups of the active input method, a prefix allowlist of system or manufacturer
 * keyboards, a keyboard picker that reports when it closes, and a call that closes the app.
 * Methods that take a Promise settle it with a string or boolean, or reject it with code ERROR.
 * hasThirdPartyKeyboardEnabled and isDeviceDefaultKeyboard both go through
 * isDeviceDefaultKeyboardInternal, so editing the allowlist changes the results of both.
 */
package th.co.garvanor.touchpoint;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RootedModule extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;
    
    RootedModule(ReactApplicationContext context){
        super(context);
        reactContext = context;
    }
        
    @Nonnull
    @Override
    public String getName() {
        // JavaScript reaches this module under this registered name, not under the class name.
        return "JailBreakManager";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        return super.getConstants();
    }

    @ReactMethod
    public void isJailBreak(Promise promise){
        // Resolves a string token rather than a boolean: JAILBREAK when IRoot.isDeviceRooted()
        // returns true, otherwise NONJAILBREAK; this method never rejects.
        final boolean isRooted = IRoot.isDeviceRooted();
        if(isRooted){
            promise.resolve("JAILBREAK");
        }else{
            promise.resolve("NONJAILBREAK");
        }
    }
    

    @ReactMethod
    public void isThirdPartyKeyboard(Promise promise) {
        try {
            ContentResolver resolver = getReactApplicationContext().getContentResolver();

            // DEFAULT_INPUT_METHOD holds a flattened component name of the form package/class, or
            // null when the setting is not present.
            String defaultIme = Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD);

            if (!TextUtils.isEmpty(defaultIme)) {
                // Keeps only the text before the first slash; for example
                // com.example.keyboard/.Service yields com.example.keyboard, and a value with no
                // slash is returned whole.
                String packageName = defaultIme.split("/")[0];
                promise.resolve(packageName);
            } else {
                // An empty or null setting resolves to the literal string unknown rather than
                // rejecting.
                promise.resolve("unknown"); 
            }
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to get keyboard package: " + e.getMessage());
        }
    }

    @ReactMethod
    public void hasThirdPartyKeyboardEnabled(Promise promise) {
        try {
            Context context = getReactApplicationContext();

            android.util.Log.d("KeyboardDetection", "=== Starting keyboard detection ===");
            android.util.Log.d("KeyboardDetection", "Android SDK: " + Build.VERSION.SDK_INT);
            android.util.Log.d("KeyboardDetection", "Target SDK: " + context.getApplicationInfo().targetSdkVersion);
            // Build.TYPE equal to user is logged as RELEASE; any other build type is logged as
            // DEBUG.
            android.util.Log.d("KeyboardDetection", "Build Type: " + (Build.TYPE.equals("user") ? "RELEASE" : "DEBUG"));
            android.util.Log.d("KeyboardDetection", "\ud83d\udd0d Using active keyboard detection (consistent across all devices)");

            // Log device info
            android.util.Log.d("KeyboardDetection", "Android SDK: " + Build.VERSION.SDK_INT);
            android.util.Log.d("KeyboardDetection", "Target SDK: " + context.getApplicationInfo().targetSdkVersion);

            // Get currently active keyboard
            try {
                // Because of this inner try, a failure while reading or classifying the setting is
                // only logged and falls through to resolve(false); the outer catch rejects only
                // for failures outside it, such as in the opening log lines.
                String activeKeyboard = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD
                );
                android.util.Log.d("KeyboardDetection", "Active keyboard (DEFAULT_INPUT_METHOD): " + (activeKeyboard != null ? activeKeyboard : "NULL"));

                // Only an active keyboard outside the allowlist resolves true; an allowed
                // keyboard, an empty setting or an inner exception all end at resolve(false)
                // below.
                if (!TextUtils.isEmpty(activeKeyboard)) {
                    String[] parts = activeKeyboard.split("/");
                    String packageName = parts[0];
                    boolean isAllowed = isDeviceDefaultKeyboardInternal(packageName);
                    android.util.Log.d("KeyboardDetection", "  \u2192 Package: " + packageName +
                        " \u2192 " + (isAllowed ? "\u2705 ALLOWED" : "\u274c BLOCKED"));

                    // Report if a third-party keyboard is active
                    if (!isAllowed) {
                        android.util.Log.e("KeyboardDetection", "\ud83d\udeab Third-party keyboard is ACTIVE: " + packageName);
                        promise.resolve(true);
                        // The return skips the resolve(false) below, so the promise settles once,
                        // with true.
                        return;
                    } else {
                        android.util.Log.d("KeyboardDetection", "\u2705 Active keyboard is allowed");
                        android.util.Log.d("KeyboardDetection", "\u2139\ufe0f Note: Modal will appear when user switches to third-party keyboard");
                    }
                } else {
                    android.util.Log.e("KeyboardDetection", "\u274c DEFAULT_INPUT_METHOD is empty or null");
                }
            } catch (Exception e) {
                android.util.Log.e("KeyboardDetection", "\u274c Error checking active keyboard: " + e.getMessage());
                e.printStackTrace();
            }

            android.util.Log.d("KeyboardDetection", "\u2705 No third-party keyboard currently active");
            promise.resolve(false);

        } catch (Exception e) {
            android.util.Log.e("KeyboardDetection", "Error: " + e.getMessage());
            e.printStackTrace();
            promise.reject("ERROR", "Failed to check keyboards: " + e.getMessage());
        }
    }

    @ReactMethod
    public void isDeviceDefaultKeyboard(String packageName, Promise promise) {
        try {
            // An empty or null packageName resolves false here rather than rejecting, because the
            // internal check returns false for it.
            boolean isDefault = isDeviceDefaultKeyboardInternal(packageName);
            promise.resolve(isDefault);
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to evaluate keyboard package: " + e.getMessage());
        }
    }

    /**
     * Checks run in order, by case-sensitive prefix or exact name, and the first match returns
     * true. For example com.android.inputmethod.latin matches the first prefix, while
     * com.example.keyboard matches none and falls through to false.
     */
    private boolean isDeviceDefaultKeyboardInternal(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        // Prefix-based allowlist for device default keyboards (system/OEM keyboards)

        // AOSP / Google Stock Keyboards
        if (packageName.startsWith("com.android.")) {
            // This prefix is broad: any package under com.android. is accepted, not only input
            // methods.
            return true;
        }
        if (packageName.startsWith("com.google.android.inputmethod")) {
            return true;
        }
        if (packageName.startsWith("com.google.android.googlequicksearchbox")) {
            return true; // Google Search integration
        }

        // SwiftKey (Microsoft)
        if (packageName.startsWith("com.touchtype.swiftkey") ||
            packageName.startsWith("com.swiftkey.")) {
            return true;
        }

        // Samsung
        if (packageName.startsWith("com.samsung.android.") ||
            packageName.equals("com.samsung.inputmethod") ||
            packageName.equals("com.samsung.android.honeyboard")) {
            return true;
        }

        // Xiaomi / MIUI
        if (packageName.startsWith("com.miui.") ||
            packageName.startsWith("com.xiaomi.")) {
            return true;
        }

        // Huawei / HiSilicon
        if (packageName.startsWith("com.huawei.")) {
            return true;
        }

        // Oppo / OnePlus / Realme (ColorOS)
        if (packageName.startsWith("com.oppo.") ||
            packageName.startsWith("com.coloros.")) {
            return true;
        }

        // Vivo (FuntouchOS)
        if (packageName.startsWith("com.vivo.")) {
            return true;
        }

        // OnePlus (OxygenOS)
        if (packageName.startsWith("com.oneplus.")) {
            return true;
        }

        // LG
        if (packageName.startsWith("com.lge.")) {
            return true;
        }

        // Sony
        if (packageName.startsWith("com.sonyericsson.") ||
            packageName.startsWith("com.sonymobile.")) {
            return true;
        }

        // Motorola
        if (packageName.startsWith("com.motorola.")) {
            return true;
        }

        // HTC
        if (packageName.startsWith("com.htc.")) {
            return true;
        }

        // Asus
        if (packageName.startsWith("com.asus.")) {
            return true;
        }

        // Lenovo
        if (packageName.startsWith("com.lenovo.")) {
            return true;
        }

        // Default: NOT a device default = third-party = BLOCK!
        return false;
    }

    @ReactMethod
    public void showKeyboardPicker(Promise promise) {
        try {
            // The picker is shown from the current activity; with none in front, the promise is
            // rejected before anything is displayed.
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject("ERROR", "Activity is null");
                return;
            }

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                promise.reject("ERROR", "InputMethodManager is null");
                return;
            }

            // Show the picker
            imm.showInputMethodPicker();

            // Monitor window focus to detect when picker closes
            final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            // These single-element arrays let the anonymous Runnable set the flag and repost
            // itself, since locals it captures must be effectively final.
            final boolean[] hasLostFocus = {false};
            final long startTime = System.currentTimeMillis();
            final Runnable[] checkFocusRunnable = new Runnable[1];

            // Polls window focus on the main thread. While focus is missing it records that the
            // picker was seen and checks again after 300 ms. Once focus returns after a loss it
            // resolves true. If focus has not yet left, it checks again after 200 ms.
            checkFocusRunnable[0] = new Runnable() {
                @Override
                public void run() {
                    long elapsed = System.currentTimeMillis() - startTime;
                    // A timeout ensures the promise never stays pending: a picker left open past
                    // 60000 ms resolves true on the next poll. Every path through this poller
                    // resolves true, never false.
                    if (elapsed > 60000) {
                        promise.resolve(true);
                        return;
                    }

                    if (!activity.hasWindowFocus()) {
                        hasLostFocus[0] = true;
                        handler.postDelayed(checkFocusRunnable[0], 300);
                    } else {
                        if (hasLostFocus[0]) {
                            promise.resolve(true);
                        } else {
                            handler.postDelayed(checkFocusRunnable[0], 200);
                        }
                    }
                }
            };

            // Resolution happens later on the main looper, so this method returns with the promise
            // still pending; only exceptions thrown before this point reach the catch below.
            handler.postDelayed(checkFocusRunnable[0], 200);

        } catch (Exception e) {
            android.util.Log.e("KeyboardDetection", "Failed to show keyboard picker: " + e.getMessage());
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Takes no Promise, so JavaScript receives no result and no error from this call.
     */
    @ReactMethod
    public void closeApp() {
        // Finish the activity and remove its task from recents
        getCurrentActivity().finishAndRemoveTask();
    }
    

}
