/*
 * Builds a vertical layout with a full-width close button on top and a WebView below it that takes
 * the remaining height. loadUrl feeds the WebView. A click on the button goes to the listener set
 * with setOnCloseListener, or is ignored when no listener is set.
 */
package com.elbenia.vastplayer.widget;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Shows a click-through page with a close button above it.
 */
public class ClickthroughView extends LinearLayout {
  private static final String DEFAULT_CLOSE_TEXT = "Close";

  private final Button closeButton;
  private final WebView webView;
  private OnCloseListener onCloseListener;

  public ClickthroughView(Context context) {
    super(context);
    setOrientation(VERTICAL);

    closeButton = new Button(context);
    closeButton.setText(DEFAULT_CLOSE_TEXT);
    closeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener is read when the click happens, so a listener set or cleared after
        // construction takes effect.
        if (onCloseListener != null) {
          onCloseListener.onClose(ClickthroughView.this);
        }
      }
    });
    addView(closeButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    webView = new WebView(context);
    // Links followed from the page stay in this view.
    webView.setWebViewClient(new WebViewClient());
    // A height of 0 with weight 1 makes the WebView fill whatever height the button leaves.
    addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
  }

  public void setCloseText(CharSequence text) {
    closeButton.setText(text);
  }

  public void setOnCloseListener(OnCloseListener listener) {
    this.onCloseListener = listener;
  }

  public void loadUrl(String url) {
    webView.loadUrl(url);
  }

  public interface OnCloseListener {
    void onClose(ClickthroughView view);
  }
}
