/*
 * Ends the process when a popup using this listener closes before a birthday has been stored. A
 * read failure leaves birthday null, which TextUtils.isEmpty treats the same as an empty file.
 */
package com.mitanor.authentication.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.PopupWindow;

import java.io.IOException;

/**
 * PopupWindow消失监听事件
 */
public class DismissListener implements PopupWindow.OnDismissListener {

  private final Activity activity;

  public DismissListener(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onDismiss() {
    String birthday = null;
    try {
      birthday = FileStorage.read(activity, "/mitanor_authentication.t");
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (TextUtils.isEmpty(birthday)) {

      System.exit(0);
    }
  }
}
