/*
 * Drives the whole app in Robolectric through App, posting JSON requests as the workspace page
 * does and reading each reply by its id. The tests cover start-up, which links stay in the app,
 * which origins and frames are served, listing and printing on USB and Bluetooth printers, reading
 * scales, the Bluetooth permission prompt and the customer display. ShadowUsb's static maps record
 * what each USB device was sent and feed its reads, and its resetter clears them between tests;
 * each test builds a fresh App.
 */
package space.welnovan.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import host.ShadowUsb;
import host.ShadowWebkit;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

/** Each job through the app as MainActivity joins it, posted to as the workspace page does. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * USB ids are device path names, the keys under which ShadowUsb records each device's transfers.
   */
  static final String PRINTER = "/dev/bus/usb/001/002";
  static final String SCALE = "/dev/bus/usb/001/003";
  // ESC @, a line, GS V 0; then the same in Base64, as the page sends it.
  static final byte[] RECEIPT = "\u001b@Total 9.50\n\u001dV\0".getBytes();
  /**
   * Must stay the Base64 form of RECEIPT, since the print tests compare the bytes that arrive
   * against RECEIPT.
   */
  static final String DATA = "'data':'G0BUb3RhbCA5LjUwCh1WAA=='";
  /**
   * A second workspace host, used to check that the customer screen follows the origin of the page
   * that asked to show it.
   */
  static final String SHOP = "https://shop.pos-workspace.example";

  @Test
  public void opensTheStartPageWithTheBridgeInstalled() {
    App app = new App();
    // The activity keeps the screen on, and both the message listener and the injected script are
    // limited to PrinterBridge.ORIGINS.
    assertTrue((app.activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals("https://localhost", shadowOf(app.activity.getBridge().getWebView()).getLastLoadedUrl());
    assertEquals(PrinterBridge.ORIGINS, ShadowWebkit.LISTENER_ORIGINS.get("welnovanPrinterNative"));
    assertTrue(ShadowWebkit.SCRIPTS.entrySet().stream().anyMatch(script ->
        script.getKey().contains("welnovanPrinterNative") && script.getValue() == PrinterBridge.ORIGINS));
    assertTrue(app.activity.customerDisplay() != null);
  }

  @Test
  public void keepsWorkspaceLinksAndHandsOthersToCapacitor() {
    App app = new App();
    WebView web = app.activity.getBridge().getWebView();
    WebViewClient client = shadowOf(web).getWebViewClient();
    // false means the WebView loads the URL itself; the bare domain and a subdomain over https
    // both stay inside.
    assertFalse(client.shouldOverrideUrlLoading(web, App.request("https://pos-workspace.example/sales")));
    assertFalse(client.shouldOverrideUrlLoading(web, App.request("https://shop.pos-workspace.example/")));
    // A host that merely ends with the domain's text, and plain http, are both handed out as an
    // ACTION_VIEW intent instead.
    for (String away : new String[] {"https://evilpos-workspace.example/", "http://pos-workspace.example/"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, App.request(away)));
      Intent opened = shadowOf(app.activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, opened.getAction());
      assertEquals(away, opened.getDataString());
    }
  }

  @Test
  public void servesOnlyTopFrameWorkspaceJson() throws Exception {
    App app = new App();
    String unknown = "{\"id\":7,\"method\":\"selfDestruct\"}";
    // Each of these four is dropped without any reply: a subframe, an http origin, a look-alike
    // host and a body that is not JSON.
    app.post("https://demo.pos-workspace.example", false, unknown);
    app.post("http://demo.pos-workspace.example", true, unknown);
    app.post("https://evilpos-workspace.example", true, unknown);
    app.post("not json");
    assertTrue(app.replies.isEmpty());
    // A valid top-frame post with an unknown method gets the code UNKNOWN rather than silence, and
    // the count of one proves the earlier posts left nothing.
    assertEquals("UNKNOWN", app.call(unknown).getString("code"));
    assertEquals(1, app.replies.size());
  }

  /** The one device listed, as id or address. */
  static String listed(JSONObject reply, String key) throws Exception {
    // Fails unless exactly one device is listed, which is how the tests check that other device
    // classes are filtered out.
    assertEquals(1, reply.getJSONObject("result").getJSONArray("devices").length());
    return reply.getJSONObject("result").getJSONArray("devices").getJSONObject(0).getString(key);
  }

  @Test
  public void listsAndPrintsOnUsbPrintersOnceAllowed() throws Exception {
    App app = new App();
    app.plugUsb(PRINTER, "TM-80", UsbConstants.USB_CLASS_PRINTER, false);
    // The scale is allowed and has bulk IN and OUT, yet listUsb leaves it out because its class is
    // CDC data, not printer.
    app.plugUsb(SCALE, "Scale", UsbConstants.USB_CLASS_CDC_DATA, true);
    assertEquals(PRINTER, listed(app.call("{'id':1,'method':'listUsb'}"), "id"));

    String print = "{'id':2,'method':'print','args':{'type':'usb','id':'" + PRINTER + "'," + DATA + "}}";
    // The first print is refused after asking once, and nothing reaches the printer; replugging
    // with access lets the same request print.
    assertEquals("USB_PERMISSION", app.call(print).getString("code"));
    assertEquals(Arrays.asList(PRINTER), ShadowUsb.ASKED);
    assertFalse(ShadowUsb.SENT.containsKey(PRINTER));
    app.plugUsb(PRINTER, "TM-80", UsbConstants.USB_CLASS_PRINTER, true);
    // Each call needs its own id because reply() returns the first stored reply with that id.
    assertEquals(true, app.call(print.replace("'id':2", "'id':3")).getJSONObject("result").get("printed"));
    assertArrayEquals(RECEIPT, ShadowUsb.SENT.get(PRINTER).toByteArray());

    // Data that is not valid Base64 is rejected as BAD_DATA even though no type was given.
    assertEquals("BAD_DATA", app.call("{'id':4,'method':'print','args':{'data':'A=BC'}}").getString("code"));
    assertEquals("NOT_FOUND", app.call(print.replace("'id':2", "'id':5").replace(PRINTER, "/dev/x")).getString("code"));
  }

  @Test
  public void listsAndPrintsOnBluetoothAfterTheGrant() throws Exception {
    // The returned socket is the one the shadow also gives connect, so its sink shows what print
    // wrote.
    BluetoothSocket socket = App.pairBluetooth();
    App app = new App();
    app.post("{'id':1,'method':'listBluetooth'}");
    app.answerBluetoothPrompt(false);
    // A denied prompt answers the waiting call with PERMISSION_DENIED.
    assertEquals("PERMISSION_DENIED", app.reply(1).getString("code"));
    // Calls made while the prompt is open share it, and all get its answer.
    for (int id = 2; id <= 4; id++) app.post("{'id':" + id + ",'method':'listBluetooth'}");
    app.answerBluetoothPrompt(true);
    // One grant answers all three calls that waited on the same prompt.
    for (int id = 2; id <= 4; id++) assertEquals(App.BLUETOOTH, listed(app.reply(id), "address"));
    app.call("{'id':5,'method':'print','args':{'type':'bt','address':'" + App.BLUETOOTH + "'," + DATA + "}}");
    assertArrayEquals(RECEIPT, shadowOf(socket).getOutputStreamSink().readNBytes(RECEIPT.length));
  }

  @Test
  public void listsScalesOnUsbAndOnBluetoothOnceAllowed() throws Exception {
    App.pairBluetooth();
    App app = new App();
    app.plugUsb(PRINTER, "TM-80", UsbConstants.USB_CLASS_PRINTER, true);
    app.plugUsb(SCALE, "Scale", UsbConstants.USB_CLASS_CDC_DATA, true);
    // Without a kind, listSerial lists USB devices only, and the printer is left out for lacking
    // the CDC data class.
    assertEquals(SCALE, listed(app.call("{'id':1,'method':'listSerial'}"), "id"));
    app.post("{'id':2,'method':'listSerial','args':{'kind':'bt'}}");
    app.answerBluetoothPrompt(false);
    assertEquals("PERMISSION_DENIED", app.reply(2).getString("code"));
    // A denial does not stick: the next Bluetooth listing asks again and succeeds once allowed.
    app.post("{'id':3,'method':'listSerial','args':{'kind':'bt'}}");
    app.answerBluetoothPrompt(true);
    assertEquals(App.BLUETOOTH, listed(app.reply(3), "address"));
  }

  @Test
  public void readsScalesAndTimesOutWhenOneIsSilent() throws Exception {
    // The Bluetooth scale's line is queued before any request, so it is already waiting when
    // scaleRead connects.
    shadowOf(App.pairBluetooth()).getInputStreamFeeder().write("ST,GS,+0001.250kg\r\n".getBytes());
    App app = new App();
    app.plugUsb(SCALE, "Scale", UsbConstants.USB_CLASS_CDC_DATA, true);
    // The leading newline ends an empty line, which readLine skips, and trimming the spaces gives
    // "1.250 kg".
    ShadowUsb.ANSWERS.put(SCALE, new ByteArrayInputStream("\n  1.250 kg\r\n".getBytes()));
    // 19200 is 0x4B00, so the line coding starts 0x00, 0x4B, 0x00, 0x00.
    String read = "{'id':1,'method':'scaleRead','args':{'type':'usb','id':'" + SCALE + "','baud':19200,'command':'W'}}";
    assertEquals("1.250 kg", app.call(read).getJSONObject("result").get("text"));
    // 19200 baud little-endian, 1 stop bit, no parity, 8 data bits.
    assertArrayEquals(new byte[] {0, 0x4b, 0, 0, 0, 0, 8}, ShadowUsb.CONTROL.get(SCALE));
    // The command goes out as its raw bytes on the bulk OUT endpoint.
    assertEquals("W", ShadowUsb.SENT.get(SCALE).toString());
    // The answer stream is used up, so each read returns -1, which readUsb turns into 0, until
    // readLine's three seconds run out.
    assertEquals("TIMEOUT", app.call(read.replace("'id':1", "'id':2")).getString("code"));

    app.post("{'id':3,'method':'scaleRead','args':{'type':'bt','address':'" + App.BLUETOOTH + "'}}");
    // A Bluetooth read waits for the Nearby devices grant before it connects.
    app.answerBluetoothPrompt(true);
    assertEquals("ST,GS,+0001.250kg", app.reply(3).getJSONObject("result").get("text"));
  }

  @Test
  public void showsTheSaleOnTheSecondDisplay() throws Exception {
    App app = new App();
    // With no second display the status is unavailable and not showing, with a null name.
    assertEquals("{\"available\":false,\"showing\":false,\"name\":null}",
        app.call("{'id':1,'method':'displayStatus'}").getJSONObject("result").toString());
    App.plugDisplay();
    // Shown from SHOP, so the screen loads SHOP's /pos-display.
    app.post(SHOP, true, "{\"id\":2,\"method\":\"displayShow\"}");
    assertEquals("{\"available\":true,\"showing\":true,\"name\":\"Customer screen\"}",
        app.reply(2).getJSONObject("result").toString());
    WebView web = App.screen();
    assertEquals(SHOP + "/pos-display", shadowOf(web).getLastLoadedUrl());
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Only the display path on the same https origin stays in the screen, query string allowed;
    // another path, another host or http is overridden.
    assertFalse(client.shouldOverrideUrlLoading(web, App.request(SHOP + "/pos-display?lane=2")));
    for (String away : new String[] {SHOP + "/sales", "https://pos-workspace.example/pos-display",
        "http://shop.pos-workspace.example/pos-display"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, App.request(away)));
    }

    // A sale sent before the page has loaded reaches it once it has, quoted as one string.
    app.call("{'id':3,'method':'displayUpdate','args':{'json':'{}'}}");
    // Nothing is evaluated before onPageFinished; the held update is delivered then.
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    client.onPageFinished(web, SHOP + "/pos-display");
    assertEquals("window.welnovanDisplay&&window.welnovanDisplay(\"{}\")", shadowOf(web).getLastEvaluatedJavascript());
    // The JSON is passed as one quoted JavaScript string literal, with its own quotes escaped.
    app.post(App.ORIGIN, true, "{\"id\":4,\"method\":\"displayUpdate\",\"args\":{\"json\":\"\\\"9.50\\\"\"}}");
    app.reply(4);
    String sent = "window.welnovanDisplay&&window.welnovanDisplay(\"\\\"9.50\\\"\")";
    assertEquals(sent, shadowOf(web).getLastEvaluatedJavascript());
    // An update of 65537 characters is refused with TOO_LARGE, and the screen's last script is
    // left unchanged.
    String large = "{'id':5,'method':'displayUpdate','args':{'json':'" + "x".repeat(65537) + "'}}";
    assertEquals("TOO_LARGE", app.call(large).getString("code"));
    assertEquals(sent, shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void comesBackOnReplugUntilHidden() throws Exception {
    App app = new App();
    int display = App.plugDisplay();
    app.call("{'id':1,'method':'displayShow'}");
    // Unplugging closes the screen, and plugging a display back in shows it again until the
    // workspace hides it.
    ShadowDisplayManager.removeDisplay(display);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(App.showing());
    display = App.plugDisplay();
    assertTrue(App.showing());

    // After displayHide, a newly plugged display no longer brings the screen back.
    app.call("{'id':2,'method':'displayHide'}");
    assertFalse(App.showing());
    ShadowDisplayManager.removeDisplay(display);
    App.plugDisplay();
    assertFalse(App.showing());
  }
}
