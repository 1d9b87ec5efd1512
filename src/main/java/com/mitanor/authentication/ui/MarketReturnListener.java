package com.mitanor.authentication.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the market's real-name screen and runs the check again once the player is back in the
 * game, so that the market's provider is read after the player has verified there.
 */
public class MarketReturnListener implements Application.ActivityLifecycleCallbacks {

  private static boolean returned = false;

  private final Activity activity;
  private final Runnable check;

  private MarketReturnListener(Activity activity, Runnable check) {
    this.activity = activity;
    this.check = check;
  }

  /**
   * Returns true when it started the market; false when the check runs again after the return.
   */
  public static boolean launch(Activity activity, Runnable check) {
    if (returned) {
      return false;
    }
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.setComponent(new ComponentName("com.mitanor.market", "com.mitanor.market.ui.activity.BfAuthActivity"));
    activity.startActivity(intent);
    activity.getApplication().registerActivityLifecycleCallbacks(new MarketReturnListener(activity, check));
    return true;
  }

  @Override
  public void onActivityResumed(Activity resumed) {
    if (resumed == activity) {
      activity.getApplication().unregisterActivityLifecycleCallbacks(this);
      returned = true;
      check.run();
      returned = false;
    }
  }

  @Override
  public void onActivityDestroyed(Activity destroyed) {
    if (destroyed == activity) {
      activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
  }

  @Override
  public void onActivityCreated(Activity created, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity started) {
  }

  @Override
  public void onActivityPaused(Activity paused) {
  }

  @Override
  public void onActivityStopped(Activity stopped) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
  }
}
