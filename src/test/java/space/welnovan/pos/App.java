package space.welnovan.pos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import host.ShadowWebkit;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The app started in Robolectric as Android starts it, and the devices a till has. */
final class App {
  static final String ORIGIN = "https://demo.pos-workspace.example";
  static final String BLUETOOTH = "00:11:22:AA:BB:CC";

  final MainActivity activity;
  final List<String> replies = new CopyOnWriteArrayList<>();
  private final JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
    @Override
    public void postMessage(String message) {
      replies.add(message);
    }

    @Override
    public void postMessage(byte[] message) {}
  };

  App() {
    // Capacitor wants a recent system WebView.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Posts to PrinterBridge as the page's shim does. */
  void post(String origin, boolean topFrame, String message) {
    ShadowWebkit.LISTENERS.get("welnovanPrinterNative").onPostMessage(activity.getBridge().getWebView(),
        new WebMessageCompat(message), Uri.parse(origin), topFrame, page);
  }

  /** Posts from the workspace's top frame; ' stands for ". */
  void post(String message) {
    post(ORIGIN, true, message.replace('\'', '"'));
  }

  JSONObject call(String message) throws Exception {
    String json = message.replace('\'', '"');
    post(ORIGIN, true, json);
    return reply(new JSONObject(json).getInt("id"));
  }

  /** Runs the main looper until the reply to this id arrives. */
  JSONObject reply(int id) throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String reply : replies) {
        if (new JSONObject(reply).getInt("id") == id) return new JSONObject(reply);
      }
    }
    throw new AssertionError("no reply to " + id);
  }

  /** Answers the open Nearby devices prompt as the cashier would. */
  void answerBluetoothPrompt(boolean allow) {
    ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
    if (allow) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    // As Android does when a prompt closes, so that another can open.
    ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
    activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {allow ? 0 : -1});
  }

  /** Pairs a device and returns the one socket Robolectric's shadow hands out for every device
   *  (a fresh one after ShadowBluetoothDevice.reset()). */
  static BluetoothSocket pairBluetooth() throws Exception {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(BLUETOOTH);
    shadowOf(device).setName("Bluetooth printer");
    shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
  }

  /** Plugs in a USB device with one interface of this class, with bulk IN and OUT endpoints. */
  void plugUsb(String name, String product, int usbClass, boolean allowed) {
    UsbInterface intf = new UsbInterface(0, 0, null, usbClass, 0, 0);
    intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(2, 2, 64, 0)});
    UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
    config.setInterfaces(new UsbInterface[] {intf});
    UsbDevice device = new UsbDevice.Builder(name, 1, 2, 0, 0, 0, null, product, "1", new UsbConfiguration[] {config},
        null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, allowed);
  }

  /** Plugs in an external display, which is in the presentation category; returns its id. */
  static int plugDisplay() {
    int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
    shadowOf(DisplayManagerGlobal.getInstance().getRealDisplay(id)).setName("Customer screen");
    shadowOf(Looper.getMainLooper()).idle();
    return id;
  }

  static boolean showing() {
    return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
  }

  /** The latest customer screen's WebView. */
  static WebView screen() {
    return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
  }

  /** A navigation request: only its URL is read. */
  static WebResourceRequest request(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(App.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
  }
}
