// Stand-in for React Native's Arguments: makes the maps that modules return to JS.
package com.facebook.react.bridge;

public final class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }
}
