/*
 * Link span that opens the policy page through an ACTION_VIEW intent for its web address, drawn
 * grey and without underline. skipVerify applies it across the whole privacy text.
 */
package com.mitanor.authentication.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 政策链接，点击后打开政策页面
 */
public class PrivacyLinkSpan extends ClickableSpan {
  private final Activity activity;

  public PrivacyLinkSpan(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View widget) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("http://www.gov.cn/zhengce/zhengceku/2021-09/01/content_5634661.htm"));
    activity.startActivity(intent);
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    super.updateDrawState(ds);
    ds.setColor(Color.parseColor("#999999"));
    ds.setUnderlineText(false);
  }
}
