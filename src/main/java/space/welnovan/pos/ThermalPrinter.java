/*
 * Sends ready-made receipt bytes to a USB printer interface in bulk chunks or over a Bluetooth
 * serial socket, and lists the USB and paired Bluetooth devices the page may pick. The static
 * helpers are used as a chain in a set order: usbDevice finds the attached device and checks
 * access, usbInterface and bulk pick an interface and endpoint by class and direction, and open
 * claims the interface, leaving the caller to close the connection. Every failure reaches the page
 * as a PrinterException whose code it branches on.
 */
package space.welnovan.pos;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receipt printers on USB or Bluetooth. The page builds the ESC/POS bytes, which go as they are.
 * ScaleReader finds and opens its devices through the static helpers here.
 */
final class ThermalPrinter {
  /** A failure the page can act on: code says which, the message is for the cashier. */
  static final class PrinterException extends Exception {
    /**
     * The machine-readable reason, such as USB_PERMISSION or WRITE_FAILED, that the page switches
     * on; getMessage carries the cashier's text.
     */
    final String code;

    PrinterException(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  // The Serial Port Profile, which Bluetooth printers and scales speak.
  private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  /**
   * Used only to reach the USB and Bluetooth system services.
   */
  private final Context context;

  ThermalPrinter(Context context) {
    this.context = context;
  }

  /**
   * Printers need only an interface of the printer class, with no bulk IN endpoint required, so
   * serial is false.
   */
  JSONArray listUsb() throws JSONException {
    return listUsb(context, UsbConstants.USB_CLASS_PRINTER, false);
  }

  JSONArray listBluetooth() throws PrinterException, JSONException {
    JSONArray found = new JSONArray();
    // Only bonded devices are listed, and bluetooth() throws first when the adapter is missing or
    // off, so an empty array means Bluetooth is on but nothing is paired.
    for (BluetoothDevice device : bluetooth(context).getBondedDevices()) {
      found.put(new JSONObject().put("address", device.getAddress()).put("name", device.getName()));
    }
    return found;
  }

  void print(String type, JSONObject args, byte[] data) throws PrinterException {
    if ("usb".equals(type)) {
      // Access is checked before the interface is looked up, so a device without access fails with
      // USB_PERMISSION whatever interfaces it has.
      UsbDevice device = usbDevice(context, args.optString("id"));
      UsbInterface printer = usbInterface(device, UsbConstants.USB_CLASS_PRINTER);
      // When the device has no printer-class interface, printer is null and open below reports
      // USB_OPEN.
      UsbEndpoint out = bulk(printer, UsbConstants.USB_DIR_OUT);
      UsbDeviceConnection connection = open(context, device, printer);
      try {
        // Before Android 9 one bulk transfer carries at most 16 KiB.
        for (int at = 0; at < data.length; at += 16384) {
          byte[] chunk = Arrays.copyOfRange(data, at, Math.min(data.length, at + 16384));
          // A short or failed transfer stops the rest of the receipt; chunks already sent are not
          // taken back.
          if (connection.bulkTransfer(out, chunk, chunk.length, 5000) != chunk.length) {
            throw new PrinterException("WRITE_FAILED", "The printer did not take the receipt.");
          }
        }
      } finally {
        // Closing also releases the claimed interface, on success and on failure alike.
        connection.close();
      }
    } else if ("bt".equals(type)) {
      // The socket is closed after the flush; connect itself turns connection failures into
      // BT_CONNECT, so this catch sees write, flush and close errors.
      try (BluetoothSocket socket = connect(context, args.optString("address"))) {
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
      } catch (IOException e) {
        throw new PrinterException("WRITE_FAILED", "The printer did not take the receipt.");
      }
    } else {
      throw new PrinterException("BAD_TYPE", "Choose a USB or Bluetooth printer.");
    }
  }

  /** Attached devices with an interface of this class; a serial one needs bulk IN and OUT. */
  static JSONArray listUsb(Context context, int usbClass, boolean serial) throws JSONException {
    JSONArray found = new JSONArray();
    for (UsbDevice device : usb(context).getDeviceList().values()) {
      // Only the first interface of this class is examined; a second matching interface is never
      // considered.
      UsbInterface intf = usbInterface(device, usbClass);
      // && binds tighter than ||, so a non-serial listing accepts any matching interface, while a
      // serial one also needs both bulk directions on it.
      if (intf == null || serial && (bulk(intf, UsbConstants.USB_DIR_IN) == null
          || bulk(intf, UsbConstants.USB_DIR_OUT) == null)) {
        continue;
      }
      // The id is the device's path name, the same key usbDevice later looks up in getDeviceList.
      found.put(new JSONObject().put("id", device.getDeviceName()).put("name", device.getProductName()));
    }
    return found;
  }

  /** The attached device with this id. Without access, Android asks and the page tries again. */
  static UsbDevice usbDevice(Context context, String id) throws PrinterException {
    UsbManager usb = usb(context);
    UsbDevice device = usb.getDeviceList().get(id);
    if (device == null) throw new PrinterException("NOT_FOUND", "The USB device is not attached.");
    // Asking does not block: the broadcast fires later, so this call fails now with USB_PERMISSION
    // and the page retries once the cashier allows it.
    if (!usb.hasPermission(device)) {
      usb.requestPermission(device, PendingIntent.getBroadcast(context, 0,
          new Intent("space.welnovan.pos.USB_PERMISSION").setPackage(context.getPackageName()),
          PendingIntent.FLAG_IMMUTABLE));
      throw new PrinterException("USB_PERMISSION", "Allow Welnovan POS to use the USB device, then try again.");
    }
    return device;
  }

  static UsbInterface usbInterface(UsbDevice device, int usbClass) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      // The first interface whose class matches wins; null means none, which open and bulk both
      // accept.
      if (device.getInterface(i).getInterfaceClass() == usbClass) return device.getInterface(i);
    }
    return null;
  }

  static UsbEndpoint bulk(UsbInterface intf, int direction) {
    // A null interface yields null without looping, so bulk(usbInterface(...)) can be chained
    // without a check.
    for (int i = 0; intf != null && i < intf.getEndpointCount(); i++) {
      UsbEndpoint endpoint = intf.getEndpoint(i);
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
        return endpoint;
      }
    }
    return null;
  }

  /** Opens the device and claims the interface; closing the connection releases both. */
  static UsbDeviceConnection open(Context context, UsbDevice device, UsbInterface intf)
      throws PrinterException {
    // A null interface skips opening, so the failure is still reported as USB_OPEN.
    UsbDeviceConnection connection = intf != null ? usb(context).openDevice(device) : null;
    // A failed claim closes the connection before throwing, so no open connection is left behind.
    if (connection != null && connection.claimInterface(intf, true)) return connection;
    if (connection != null) connection.close();
    throw new PrinterException("USB_OPEN", "The USB device could not be opened.");
  }

  /** A connected socket to the paired device at this address; the caller closes it. */
  static BluetoothSocket connect(Context context, String address) throws PrinterException {
    for (BluetoothDevice device : bluetooth(context).getBondedDevices()) {
      // Addresses compare case-insensitively, so lower-case input still finds the paired device.
      if (!device.getAddress().equalsIgnoreCase(address)) continue;
      BluetoothSocket socket = null;
      try {
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        socket.connect();
        return socket;
      } catch (IOException e) {
        // The half-open socket is closed, and an error while closing is dropped so that BT_CONNECT
        // is what the page sees.
        try {
          if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        throw new PrinterException("BT_CONNECT", "Could not connect. Check that the device is on and near.");
      }
    }
    throw new PrinterException("NOT_FOUND", "The Bluetooth device is not paired.");
  }

  private static BluetoothAdapter bluetooth(Context context) throws PrinterException {
    BluetoothManager manager = context.getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
    // A missing adapter and a disabled one get different codes so the page can tell the cashier
    // which to fix.
    if (adapter == null) throw new PrinterException("NO_BLUETOOTH", "This device has no Bluetooth.");
    if (!adapter.isEnabled()) throw new PrinterException("BLUETOOTH_OFF", "Turn on Bluetooth first.");
    return adapter;
  }

  private static UsbManager usb(Context context) {
    return context.getSystemService(UsbManager.class);
  }
}
