/*
 * Copies plain text to the system clipboard behind the abstract CopyText. Build always returns
 * HoneycombClipboard, which sets a ClipData primary clip. BaseClipboard uses the older
 * android.text.ClipboardManager.setText instead. Both do nothing when the clipboard service is
 * null.
 */
package com.obvovel.cruisechefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;

public abstract class Clipboard {
  public static Clipboard Build(Activity activity) { return new HoneycombClipboard(activity); }

  public abstract void CopyText(String text);

  public static class BaseClipboard extends Clipboard {
    public BaseClipboard(Activity activity) { this.activity = activity; }

    @Override public void CopyText(String text) {
      android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
      if (clipboard != null) {
        clipboard.setText(text);
      }
    }

    private final Activity activity;
  }

  @TargetApi(11) public static class HoneycombClipboard extends Clipboard {
    public HoneycombClipboard(Activity activity) { this.activity = activity; }

    @Override public void CopyText(String text) {
      ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
      if (clipboard != null) {
        // "text" is the clip's label. Only the second argument is copied.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
      }
    }

    private final Activity activity;
  }
}
