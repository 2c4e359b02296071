/*
 * Owns the one ReactNativeHost that React Native fetches through getReactNativeHost. The host
 * lists the packages whose native modules JS can call, and developer support is off.
 */
package th.co.garvanor.touchpoint;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * Hands React Native the packages of this app. React Native loads its native libraries itself
 * when MainActivity first builds the React instance.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off, React Native opens no packager connection or dev menu and
      // loads the bundled JS.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // The non-Turbo package here is where the tests collect the JailBreakManager and Health
      // modules.
      return Arrays.asList(new MainReactPackage(), new CustomRootedModulePackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }
}
