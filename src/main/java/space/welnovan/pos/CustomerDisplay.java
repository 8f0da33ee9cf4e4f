package space.welnovan.pos;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer-facing display, shown on the first display Android reports in
 * its presentation category.
 *
 * It is a WebView presentation that loads the workspace's /pos-display page.
 * The latest sale message is kept and handed to the page once it has loaded.
 *
 * A Presentation is a Dialog tied to the activity, so this class lives exactly
 * as long as MainActivity does.
 */
final class CustomerDisplay implements DisplayManager.DisplayListener {

  private final MainActivity activity;
  private final DisplayManager displays;
  private final Handler main = new Handler(Looper.getMainLooper());

  private Screen screen;
  private String origin;       // where the page lives, once the cashier asks
  private boolean wanted;      // the cashier asked for it
  private String lastMessage;  // replayed the moment the page has loaded

  CustomerDisplay(MainActivity activity) {
    this.activity = activity;
    this.displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    // Registering on the main looper makes display callbacks run on the same thread as show, hide
    // and update, so these fields are only touched from one thread.
    displays.registerDisplayListener(this, main);
  }

  /** The presentation display, if one is attached. */
  private Display secondDisplay() {
    Display[] found = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
    // With several presentation displays attached, only the first one reported is used.
    return found.length > 0 ? found[0] : null;
  }

  JSONObject status() throws JSONException {
    final Display display = secondDisplay();
    return new JSONObject()
        .put("available", display != null)
        .put("showing", screen != null && screen.isShowing())
        .put("name", display != null ? display.getName() : JSONObject.NULL);
  }

  /** Ask for the screen. It appears as soon as a display does; unplugging and
   *  replugging brings it back, because the cashier asked for it and not just
   *  right now. */
  JSONObject show(String requestedOrigin) throws JSONException {
    this.origin = requestedOrigin;
    this.wanted = true;
    open();
    return status();
  }

  void hide() {
    wanted = false;
    close();
  }

  /** Mirror the current sale onto the customer's screen. */
  void update(String message) {
    // This is kept even when nothing is showing, so a screen opened later starts from the current
    // sale.
    lastMessage = message;
    if (screen != null && screen.isShowing()) {
      screen.send(message);
    }
  }

  void destroy() {
    displays.unregisterDisplayListener(this);
    close();
  }

  private void open() {
    final Display display = secondDisplay();
    // Nothing opens before show has supplied an origin or while the activity is finishing. The
    // wanted flag still holds, so a later display event can retry.
    if (display == null || origin == null || activity.isFinishing()) return;
    // The screen is already up on this same display. Rebuilding it would reload the page and blank
    // the customer's screen for a moment.
    if (screen != null && screen.isShowing()
        && screen.getDisplay().getDisplayId() == display.getDisplayId()) {
      return;
    }
    // A screen on a different display is dismissed first, so at most one Screen exists at a time.
    close();
    screen = new Screen(activity, display);
    try {
      screen.show();
    } catch (WindowManager.InvalidDisplayException gone) {
      // The display vanished between DisplayManager telling us about it and us
      // acting on that. It is tried again when a display appears.
      screen = null;
    }
  }

  private void close() {
    if (screen != null) {
      try {
        screen.dismiss();
      } catch (RuntimeException ignored) {
        // The display may already be gone; dismissing it would throw.
      }
      screen = null;
    }
  }

  @Override
  public void onDisplayAdded(int displayId) {
    if (wanted) open();
  }

  @Override
  public void onDisplayRemoved(int displayId) {
    // Only the removal of the display carrying the screen matters. The wanted flag is left set, so
    // replugging brings the screen back through onDisplayAdded.
    if (screen != null && screen.getDisplay().getDisplayId() == displayId) close();
  }

  @Override
  public void onDisplayChanged(int displayId) {}

  /** The presentation itself: a full-bleed WebView on the customer's screen. */
  private final class Screen extends Presentation {
    private WebView web;
    private boolean loaded;

    Screen(Context context, Display display) {
      super(context, display);
    }

    @Override
    protected void onCreate(Bundle state) {
      super.onCreate(state);

      web = new WebView(getContext());
      WebSettings settings = web.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setSupportMultipleWindows(false);
      settings.setMediaPlaybackRequiresUserGesture(true);

      // The origin is scheme plus host with no trailing slash, so this joins as a plain path.
      final String pageUrl = origin + "/pos-display";
      final String appHost = Uri.parse(origin).getHost();
      web.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          // The customer screen is a page, not a browser: only the display page
          // itself on the workspace host may load here.
          Uri target = request.getUrl();
          boolean inApp = "https".equals(target.getScheme())
              && appHost != null && appHost.equals(target.getHost())
              && "/pos-display".equals(target.getPath());
          // Returning true cancels the navigation. Scheme, host and path must all match, and a
          // query string on the display page still passes because getPath excludes it.
          return !inApp;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          loaded = true;
          // Paint the current sale immediately: a display that attached after
          // the cashier already has a cart on it must not show an idle screen.
          if (lastMessage != null) send(lastMessage);
        }
      });

      setContentView(web);
      web.loadUrl(pageUrl);
    }

    /** Hand the current sale to the page, which renders it with its own branding.
     *  JSONObject.quote escapes the message into a single JS string literal. The
     *  guard skips the call when the page has not registered its handler. */
    void send(String message) {
      // The loaded flag is set only in onPageFinished. A message arriving earlier is dropped here
      // and replayed from lastMessage once the page finishes.
      if (web == null || !loaded) return;
      web.evaluateJavascript(
          "window.welnovanDisplay&&window.welnovanDisplay(" + JSONObject.quote(message) + ")",
          null);
    }

    @Override
    public void onDetachedFromWindow() {
      if (web != null) {
        // Nulling web after destroy lets a repeated detach, or a late send, find nothing to use.
        web.destroy();
        web = null;
      }
      super.onDetachedFromWindow();
    }
  }
}
