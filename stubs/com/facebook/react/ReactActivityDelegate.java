// Stand-in for React Native's ReactActivityDelegate: loads the main component as a plain root
// view, tagged with the component's name, in place of a React root view.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    // Loads even with a null name; React Native's delegate skips loading then.
    loadApp(mainComponentName);
  }

  protected void loadApp(String appKey) {
    FrameLayout rootView = new FrameLayout(activity);
    rootView.setTag(appKey);
    activity.setContentView(rootView);
  }
}
