// Stand-in for React Native's Promise: what a module's method settles for JS.
package com.facebook.react.bridge;

/**
 * Declares only these two of React Native's Promise methods.
 */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message, Throwable throwable);
}
