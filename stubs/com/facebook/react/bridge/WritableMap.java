// Stand-in for React Native's WritableMap: a map that the bridge hands to JS as an object.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * A HashMap class here; React Native's WritableMap is an interface.
 */
public class WritableMap extends HashMap<String, Object> {
  public void putString(String key, String value) {
    put(key, value);
  }

  public void putDouble(String key, double value) {
    put(key, value);
  }
}
