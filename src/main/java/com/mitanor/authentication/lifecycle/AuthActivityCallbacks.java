/*
 * Watches activity creation across the app and, one second after each new activity, asks a remote
 * service for the user's region until one answer succeeds. When the response's cn flag is true, it
 * reads the birthday stored in the app's files, turns it into an age and hands the activity and
 * age to AuthHelper.verifyAge on the UI thread. verifyAge then chooses between the verification
 * dialogs and the minor playtime check. The empty callbacks are there only because the interface
 * requires them.
 */
package com.mitanor.authentication.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitanor.authentication.callback.ResponseListener;
import com.mitanor.authentication.network.AuthApi;
import com.mitanor.authentication.ui.AgeUtils;
import com.mitanor.authentication.ui.AuthHelper;
import com.mitanor.authentication.ui.FileStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册 ActivityLifecycleCallbacks 监听器监听所有 Activity 生命周期
 */
public class AuthActivityCallbacks implements Application.ActivityLifecycleCallbacks {

  public Context appContext;
  /**
   * Set only in onSuccess. Until then every created activity schedules another region request, and
   * requests already scheduled still run after it flips.
   */
  private boolean sessionDone = false;

  public AuthActivityCallbacks(Context appContext) {
    this.appContext = appContext;
  }

  // 必须重写的方法
  @Override
  public void onActivityCreated(@NonNull final Activity activity, @Nullable Bundle savedInstanceState) {

    if (sessionDone) { //已完成检测则不再进行网络请求
      return;
    }

    // A Handler built without a Looper uses the current thread's Looper, here the main thread's,
    // and starts the request 1000 ms later.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        fetchCountry(activity);
      }
    }, 1000);
  }

  @Override
  public void onActivityStarted(@NonNull Activity activity) {

  }

  @Override
  public void onActivityResumed(@NonNull Activity activity) {

  }

  @Override
  public void onActivityPaused(@NonNull Activity activity) {

  }

  @Override
  public void onActivityStopped(@NonNull Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {

  }

  /**
   * 网络请求获取当前用户地域信息，判断是否中国地区
   *
   * @param activity
   */
  private void fetchCountry(final Activity activity) {
    Map<String, String> params = new HashMap<>();
    String url = "https://api.service.example/get_country";

    AuthApi.request(params, url, new ResponseListener() {

      @Override
      public void onSuccess(JSONObject jsonObject) {
        // optBoolean gives false when cn is absent or not a boolean, so only an explicit true
        // leads to verification.
        final boolean isChina = jsonObject.optBoolean("cn");
        sessionDone = true;
        // The dialogs are built and shown on the activity's UI thread, whichever thread delivers
        // the response.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (isChina) {
              AuthHelper.verifyAge(activity, storedAge(activity));
            }
          }
        });
      }

      @Override
      public void onFailure(int errCode, String errMsg) {
      }

      @Override
      public void onError() {

      }
    });
  }

  /**
   * Age from the stored birthday (epoch seconds); 0 when nothing is stored.
   */
  private int storedAge(Activity activity) {
    try {
      // The file holds epoch seconds, so multiplying by 1000 gives milliseconds; for example
      // 1000000000 becomes 1000000000000.
      return AgeUtils.getAge(Long.parseLong(FileStorage.read(activity, "/mitanor_authentication.t")) * 1000);
    } catch (IOException e) {
      return 0;
    }
  }


}
