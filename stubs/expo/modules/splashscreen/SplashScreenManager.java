// Stand-in for Expo's SplashScreenManager: there is no splash screen to show here.
package expo.modules.splashscreen;

import android.app.Activity;

public final class SplashScreenManager {
  /**
   * Does nothing here; Expo's installs a splash screen on the activity.
   */
  public static void registerOnActivity(Activity activity) {}
}
