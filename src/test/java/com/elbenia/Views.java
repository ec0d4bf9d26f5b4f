package com.elbenia;

import android.view.View;
import android.view.ViewGroup;

/** Finds views by class in both apps' tests. */
public final class Views {
  private Views() {
  }

  /** The first view of the type in the tree, depth first; null when there is none. */
  public static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
