/*
 * Keeps a popup open against outside taps. While outside touch is off it forwards each event to
 * the content view, and if the popup is focusable it consumes the event so the popup's own
 * handling never sees it.
 */
package com.mitanor.authentication.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 拦截PopupWindow外部触摸事件
 */
public class OutsideTouchListener implements View.OnTouchListener {

  private final PopupWindow window;

  public OutsideTouchListener(PopupWindow window) {
    this.window = window;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {

    if (!window.isOutsideTouchable()) {
      View view = window.getContentView();
      if (view != null) {
        view.dispatchTouchEvent(event);
      }
    }
    return window.isFocusable() && (!window.isOutsideTouchable());
  }
}
