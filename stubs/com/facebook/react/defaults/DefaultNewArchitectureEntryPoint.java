// Stand-in for React Native's DefaultNewArchitectureEntryPoint: fabric stays off until loaded.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  /**
   * Publicly writable here; React Native sets it only through load.
   */
  public static boolean fabricEnabled;
}
