// Stand-in for React Native's ReactNativeHost: lists the packages whose native modules the bridge
// creates.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  /**
   * Ignores the application, which React Native's host keeps.
   */
  protected ReactNativeHost(Application application) {}

  /**
   * Public in this stub; React Native declares it protected.
   */
  public abstract List<ReactPackage> getPackages();
}
