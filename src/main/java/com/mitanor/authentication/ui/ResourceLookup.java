package com.mitanor.authentication.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Looks resources up by name, so the library needs no R class of its own. A name ending in ".xml"
 * is that file in res/layout or res/drawable.
 */
public class ResourceLookup {

  private final Context context;

  private ResourceLookup(Context context) {
    this.context = context;
  }

  public static ResourceLookup of(Context context) {
    return new ResourceLookup(context);
  }

  public View inflate(String layoutFile) {
    return LayoutInflater.from(context).inflate(identifier(layoutFile, "layout"), null);
  }

  public View findView(View parent, String idName) {
    return parent.findViewById(identifier(idName, "id"));
  }

  public Drawable getDrawable(String drawableFile) {
    return context.getDrawable(identifier(drawableFile, "drawable"));
  }

  private int identifier(String name, String type) {
    String entry = name.endsWith(".xml") ? name.substring(0, name.length() - ".xml".length()) : name;
    return context.getResources().getIdentifier(entry, type, context.getPackageName());
  }
}
