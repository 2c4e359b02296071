/*
 * Checks for root statically, with no instance, and answers true at the first sign it finds. It
 * reads only the build tags and whether files exist.
 */
package th.co.garvanor.touchpoint;

import android.os.Build;

import java.io.File;

/**
 * Root detection for JailBreakManager.isJailBreak.
 */
public final class IRoot {
  /**
   * Each folder ends in a slash, so appending "su" gives the binary's path, e.g. /system/xbin/su.
   */
  private static final String[] SU_FOLDERS = {
      "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
      "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/"
  };

  private IRoot() {
  }

  /**
   * Rooted when the build is signed with test keys, when an su binary stands in one of the usual
   * system places, or when Superuser.apk is installed.
   */
  public static boolean isDeviceRooted() {
    String tags = Build.TAGS;
    // The null check keeps a build without tags from throwing. A match returns before any file is
    // looked at.
    if (tags != null && tags.contains("test-keys")) {
      return true;
    }
    for (String folder : SU_FOLDERS) {
      if (new File(folder + "su").exists()) {
        return true;
      }
    }
    return new File("/system/app/Superuser.apk").exists();
  }
}
