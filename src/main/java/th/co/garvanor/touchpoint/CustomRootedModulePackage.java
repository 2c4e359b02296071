package th.co.garvanor.touchpoint;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import th.co.garvanor.touchpoint.health.HealthModule;

/**
 * Exposes RootedModule and HealthModule to the React Native bridge. Each call builds fresh modules
 * bound to the given context. This package adds no view managers.
 */
public class CustomRootedModulePackage implements ReactPackage {
  

  @Nonnull
  @Override
  public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();

    modules.add(new RootedModule(reactContext));
    modules.add(new HealthModule(reactContext));

    return modules;
  }

  @Nonnull
  @Override
  public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
