/*
 * Carries JSON requests from the workspace page to the thermal printer, the scale and the customer
 * screen, and sends each answer back tagged with the request's id. install registers this class as
 * a WebMessageListener and injects SHIM, which wraps the message port in promises. onPostMessage
 * drops messages that are not from the main frame of an https workspace host, then dispatches on
 * the method name. Printer work queues on io and scale work on scaleIo. Bluetooth work first
 * passes through the activity's permission gate, and display calls run on the UI thread. Every
 * outcome goes through ok or fail into send, which posts the reply on the UI thread.
 */
package space.welnovan.pos;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android printing, scales and the customer screen through androidx.webkit.
 *
 * Messages are JSON strings with an id, method, and optional args. The JS shim
 * wraps the message channel in promises and exposes it as the
 * window.Capacitor.Plugins WelnovanPrinter object, without exposing Java methods
 * to the WebView.
 */
final class PrinterBridge implements WebViewCompat.WebMessageListener {
  /**
   * Origin rules shared by the message listener and the injected shim, so the port object and the
   * shim reach only the bare workspace domain and its subdomains over https. onPostMessage checks
   * the sender again with isWorkspaceHost.
   */
  static final Set<String> ORIGINS = Collections.unmodifiableSet(new HashSet<>(
      Arrays.asList("https://*.pos-workspace.example", "https://pos-workspace.example")));
  /**
   * The shim returns early if WelnovanNative already exists or the injected port is absent. Each
   * call gets an increasing id, and a reply whose id matches no waiting promise is ignored.
   */
  private static final String SHIM =
      "(function(){if(window.WelnovanNative||!window.welnovanPrinterNative)return;"
      + "var port=window.welnovanPrinterNative,seq=0,waiting={};"
      + "port.onmessage=function(ev){var m;try{m=JSON.parse(ev.data);}catch(e){return;}"
      + "var w=waiting[m.id];if(!w)return;delete waiting[m.id];"
      + "if(m.ok){w.resolve(m.result);}else{var err=new Error(m.error||'Printer error');err.code=m.code;w.reject(err);}};"
      + "function call(method,args){return new Promise(function(resolve,reject){var id=++seq;waiting[id]={resolve:resolve,reject:reject};port.postMessage(JSON.stringify({id:id,method:method,args:args||{}}));});}"
      + "var printer={listBluetooth:function(){return call('listBluetooth');},listUsb:function(){return call('listUsb');},print:function(o){return call('print',o);},listSerial:function(o){return call('listSerial',o);},scaleRead:function(o){return call('scaleRead',o);},displayStatus:function(){return call('displayStatus');},displayShow:function(){return call('displayShow');},displayUpdate:function(o){return call('displayUpdate',o);},displayHide:function(){return call('displayHide');}};"
      + "window.WelnovanNative={app:'Welnovan POS Android',version:'" + BuildConfig.VERSION_NAME + "',changeWorkspace:function(){location.href='https://localhost/?change=1';}};"
      + "window.Capacitor=window.Capacitor||{};window.Capacitor.Plugins=Object.assign(window.Capacitor.Plugins||{},{WelnovanPrinter:printer});})();";

  private final MainActivity activity;
  private final ThermalPrinter printer;
  private final ScaleReader scale;
  // Print jobs and device comms queue on their own threads and never block the
  // Android UI thread, which owns the WebView.
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * A second single-thread executor, so scale traffic and print jobs never wait behind each other;
   * work within each queue still runs one task at a time, in order.
   */
  private final ExecutorService scaleIo = Executors.newSingleThreadExecutor();

  /**
   * Private, so only install creates a bridge, and it creates one per activity.
   */
  private PrinterBridge(MainActivity activity) {
    this.activity = activity;
    this.printer = new ThermalPrinter(activity);
    this.scale = new ScaleReader(activity);
    // Each activity installs its own bridge, whose threads end with it.
    activity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
      if (event == Lifecycle.Event.ON_DESTROY) {
        // shutdown lets already queued jobs finish but accepts no new ones.
        io.shutdown();
        scaleIo.shutdown();
      }
    });
  }

  /**
   * Returns false and registers nothing unless both features exist. The shim is useless without
   * the injected port, and the port has no promise wrapper without the shim.
   */
  static boolean install(MainActivity activity, WebView webView) {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      // Unsupported WebView: no bridge at all.
      return false;
    }
    // The listener name becomes window.welnovanPrinterNative in matching frames, which is the
    // object the shim looks for.
    WebViewCompat.addWebMessageListener(webView, "welnovanPrinterNative", ORIGINS,
        new PrinterBridge(activity));
    // Runs before page scripts, only on the allowed origins.
    WebViewCompat.addDocumentStartJavaScript(webView, SHIM, ORIGINS);
    return true;
  }

  /**
   * Matches the bare domain or any subdomain. The leading dot in the suffix check makes
   * "shop.pos-workspace.example" pass while "xpos-workspace.example" fails; null fails.
   */
  static boolean isWorkspaceHost(String host) {
    return host != null && (host.equals("pos-workspace.example") || host.endsWith(".pos-workspace.example"));
  }

  @Override
  public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
      boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
    // Top-level workspace document only: an embedded page in a workspace
    // iframe must not command the printer.
    if (!isMainFrame || !"https".equals(sourceOrigin.getScheme())
        || !isWorkspaceHost(sourceOrigin.getHost())) {
      return;
    }
    // A message that is not valid JSON is dropped without any reply.
    JSONObject request;
    try {
      request = new JSONObject(String.valueOf(message.getData()));
    } catch (JSONException e) {
      return;
    }
    // A missing id reads as 0. The shim numbers calls from 1, so a reply with id 0 matches no
    // waiting promise and is ignored there.
    final int id = request.optInt("id");
    final String method = request.optString("method");
    // Missing or non-object args become an empty object, so the opt lookups below fall back to
    // their defaults instead of failing on null.
    final JSONObject args = request.optJSONObject("args") != null ? request.optJSONObject("args") : new JSONObject();

    // A missing method reads as the empty string and falls through to the default branch.
    switch (method) {
      case "listUsb":
        io.execute(() -> {
          try {
            ok(replyProxy, id, new JSONObject().put("devices", printer.listUsb()));
          } catch (Exception e) {
            fail(replyProxy, id, "ERROR", "Could not list USB printers.");
          }
        });
        break;
      case "listBluetooth":
        // The permission callback runs on the UI thread, so the Bluetooth listing itself is moved
        // onto io.
        activity.withBluetoothPermission(granted -> {
          if (!granted) {
            fail(replyProxy, id, "PERMISSION_DENIED",
                "Allow Nearby devices for Welnovan POS to use Bluetooth printers.");
            return;
          }
          io.execute(() -> {
            try {
              ok(replyProxy, id, new JSONObject().put("devices", printer.listBluetooth()));
            } catch (ThermalPrinter.PrinterException e) {
              fail(replyProxy, id, e.code, e.getMessage());
            } catch (Exception e) {
              fail(replyProxy, id, "ERROR", "Could not list Bluetooth printers.");
            }
          });
        });
        break;
      case "print": {
        final String type = args.optString("type");
        final byte[] data;
        try {
          // Decoding happens on the calling thread before anything is queued. A missing data field
          // decodes to an empty array, and malformed Base64 is answered with BAD_DATA at once.
          data = Base64.decode(args.optString("data", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException ignored) {
          fail(replyProxy, id, "BAD_DATA", "The receipt data was damaged.");
          return;
        }
        // The job is wrapped in a Runnable so the same queueing code can run immediately or later,
        // once the permission answer arrives.
        Runnable job = () -> io.execute(() -> {
          try {
            printer.print(type, args, data);
            ok(replyProxy, id, new JSONObject().put("printed", true));
          } catch (ThermalPrinter.PrinterException e) {
            fail(replyProxy, id, e.code, e.getMessage());
          } catch (Exception e) {
            fail(replyProxy, id, "ERROR", "The receipt did not print.");
          }
        });
        // Only Bluetooth printing ("bt") needs the Nearby devices grant; any other type is queued
        // straight away.
        if ("bt".equals(type)) {
          activity.withBluetoothPermission(granted -> {
            if (granted) {
              job.run();
            } else {
              fail(replyProxy, id, "PERMISSION_DENIED",
                  "Allow Nearby devices for Welnovan POS to use Bluetooth printers.");
            }
          });
        } else {
          job.run();
        }
        break;
      }
      case "listSerial": {
        // Bluetooth devices for scales are listed through the printer's Bluetooth lookup, but on
        // scaleIo, so the request queues with scale reads rather than print jobs.
        if ("bt".equals(args.optString("kind"))) {
          // Listing Bluetooth devices needs the Nearby devices grant.
          activity.withBluetoothPermission(granted -> {
            if (!granted) {
              fail(replyProxy, id, "PERMISSION_DENIED",
                  "Allow Nearby devices for Welnovan POS to use Bluetooth scales.");
              return;
            }
            scaleIo.execute(() -> {
              try {
                ok(replyProxy, id, new JSONObject().put("devices", printer.listBluetooth()));
              } catch (ThermalPrinter.PrinterException e) {
                fail(replyProxy, id, e.code, e.getMessage());
              } catch (Exception e) {
                fail(replyProxy, id, "ERROR", "Could not list Bluetooth devices.");
              }
            });
          });
        } else {
          scaleIo.execute(() -> {
            try {
              ok(replyProxy, id, new JSONObject().put("devices", scale.listUsb()));
            } catch (Exception e) {
              fail(replyProxy, id, "ERROR", "Could not list USB scales.");
            }
          });
        }
        break;
      }
      case "scaleRead": {
        // Bluetooth scales need the grant; other transports read directly.
        Runnable read = () -> scaleIo.execute(() -> {
          try {
            ok(replyProxy, id, new JSONObject().put("text", scale.read(args)));
          } catch (ThermalPrinter.PrinterException e) {
            fail(replyProxy, id, e.code, e.getMessage());
          } catch (Exception e) {
            fail(replyProxy, id, "ERROR", "Could not read the scale.");
          }
        });
        if ("bt".equals(args.optString("type"))) {
          activity.withBluetoothPermission(granted -> {
            if (granted) {
              read.run();
            } else {
              fail(replyProxy, id, "PERMISSION_DENIED",
                  "Allow Nearby devices for Welnovan POS to use Bluetooth scales.");
            }
          });
        } else {
          read.run();
        }
        break;
      }
      case "displayStatus":
        // Every CustomerDisplay call runs on the main thread.
        activity.runOnUiThread(() -> {
          try {
            // The status reports whether a presentation display exists, whether the customer
            // screen is showing and the display's name or null.
            ok(replyProxy, id, activity.customerDisplay().status());
          } catch (JSONException e) {
            fail(replyProxy, id, "ERROR", "Could not check the second screen.");
          }
        });
        break;
      case "displayShow": {
        // The customer screen loads from the host the request came from.
        final String origin = "https://" + sourceOrigin.getHost();
        activity.runOnUiThread(() -> {
          try {
            ok(replyProxy, id, activity.customerDisplay().show(origin));
          } catch (JSONException e) {
            fail(replyProxy, id, "ERROR", "Could not open the customer screen.");
          }
        });
        break;
      }
      case "displayUpdate": {
        // The current sale as opaque data for the page to render, with a size
        // cap before it reaches the customer screen.
        final String sale = args.optString("json", "");
        // The limit counts Java chars (UTF-16 units) and is checked before the UI-thread hop, so
        // an oversized sale never replaces the stored message.
        if (sale.length() > 65536) {
          fail(replyProxy, id, "TOO_LARGE", "The customer screen message is too large.");
          return;
        }
        activity.runOnUiThread(() -> {
          // The message is stored even when no screen is showing, so it can be replayed once the
          // page loads.
          activity.customerDisplay().update(sale);
          try { ok(replyProxy, id, new JSONObject().put("ok", true)); } catch (JSONException ignored) {}
        });
        break;
      }
      case "displayHide":
        activity.runOnUiThread(() -> {
          // hide also clears the customer display's request, so plugging a display back in later
          // does not reopen the screen.
          activity.customerDisplay().hide();
          try { ok(replyProxy, id, new JSONObject().put("ok", true)); } catch (JSONException ignored) {}
        });
        break;
      default:
        // Unknown or missing method names still get a reply, so the caller's promise rejects
        // instead of waiting.
        fail(replyProxy, id, "UNKNOWN", "Unknown printer request.");
    }
  }

  private void ok(JavaScriptReplyProxy replyProxy, int id, JSONObject result) {
    send(replyProxy, id, true, result, null, null);
  }

  private void fail(JavaScriptReplyProxy replyProxy, int id, String code, String error) {
    send(replyProxy, id, false, null, code, error);
  }

  /**
   * Builds {id, ok} plus result, code and error when present. For example, fail with id 7 and code
   * BAD_DATA sends {"id":7,"ok":false,"code":"BAD_DATA","error":"..."}, which the shim turns into
   * a rejected Error whose code is BAD_DATA.
   */
  private void send(JavaScriptReplyProxy replyProxy, int id, boolean ok, JSONObject result,
      String code, String error) {
    try {
      JSONObject reply = new JSONObject().put("id", id).put("ok", ok);
      if (result != null) reply.put("result", result);
      if (code != null) reply.put("code", code);
      if (error != null) reply.put("error", error);
      // Replies are posted from the UI thread.
      final String payload = reply.toString();
      // The string is built first, so only posting happens on the UI thread. Callers include
      // executor threads and the UI thread itself.
      activity.runOnUiThread(() -> replyProxy.postMessage(payload));
    } catch (JSONException ignored) {
    }
  }

}
