package space.welnovan.pos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import space.welnovan.pos.ThermalPrinter.PrinterException;

/**
 * Scales on a USB serial (CDC) port or Bluetooth's Serial Port Profile. A reading is the first line
 * the scale sends, as text: the page parses the weight, since every scale words it its own way.
 */
final class ScaleReader {
  private final Context context;

  ScaleReader(Context context) {
    this.context = context;
  }

  JSONArray listUsb() throws JSONException {
    return ThermalPrinter.listUsb(context, UsbConstants.USB_CLASS_CDC_DATA, true);
  }

  String read(JSONObject args) throws PrinterException {
    // Some scales answer only when asked.
    byte[] command = args.optString("command").getBytes();
    try {
      if ("usb".equals(args.optString("type"))) {
        return readUsb(args.optString("id"), args.optInt("baud", 9600), command);
      }
      if ("bt".equals(args.optString("type"))) {
        try (BluetoothSocket socket = ThermalPrinter.connect(context, args.optString("address"))) {
          socket.getOutputStream().write(command);
          InputStream in = socket.getInputStream();
          // A Bluetooth stream has no read timeout, so only what has arrived is read.
          return readLine(buffer ->
              in.available() > 0 ? in.read(buffer, 0, Math.min(buffer.length, in.available())) : 0);
        }
      }
    } catch (IOException e) {
      throw new PrinterException("READ_FAILED", "The scale could not be read.");
    }
    throw new PrinterException("BAD_TYPE", "Choose a USB or Bluetooth scale.");
  }

  private String readUsb(String id, int baud, byte[] command) throws IOException, PrinterException {
    UsbDevice device = ThermalPrinter.usbDevice(context, id);
    UsbInterface data = ThermalPrinter.usbInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
    // The line coding goes to the CDC control interface where there is one.
    UsbInterface control = ThermalPrinter.usbInterface(device, UsbConstants.USB_CLASS_COMM);
    UsbDeviceConnection connection = ThermalPrinter.open(context, device, data);
    try {
      UsbEndpoint in = ThermalPrinter.bulk(data, UsbConstants.USB_DIR_IN);
      // SET_LINE_CODING: the baud rate little-endian, 1 stop bit, no parity, 8 data bits.
      byte[] coding = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24), 0, 0, 8};
      if (connection.controlTransfer(0x21, 0x20, 0, (control != null ? control : data).getId(),
          coding, coding.length, 5000) < 0) {
        throw new PrinterException("USB_OPEN", "The scale's serial line could not be set.");
      }
      if (command.length > 0 && connection.bulkTransfer(ThermalPrinter.bulk(data, UsbConstants.USB_DIR_OUT),
          command, command.length, 5000) != command.length) {
        throw new PrinterException("WRITE_FAILED", "The scale did not take the command.");
      }
      // A read that times out returns -1: nothing came yet.
      return readLine(buffer -> Math.max(connection.bulkTransfer(in, buffer, buffer.length, 200), 0));
    } finally {
      connection.close();
    }
  }

  /** Reads what has arrived into the buffer: how many bytes, 0 for none yet. */
  private interface Chunks {
    int read(byte[] buffer) throws IOException;
  }

  /** The first line with text, ended by CR or LF, that arrives within three seconds. */
  private static String readLine(Chunks chunks) throws IOException, PrinterException {
    StringBuilder line = new StringBuilder();
    byte[] buffer = new byte[512];
    for (long end = System.nanoTime() + 3_000_000_000L; System.nanoTime() < end; ) {
      int n = chunks.read(buffer);
      for (int i = 0; i < n; i++) {
        if (buffer[i] != '\r' && buffer[i] != '\n') {
          line.append((char) (buffer[i] & 0xff));
        } else if (!line.toString().trim().isEmpty()) {
          return line.toString().trim();
        }
      }
      if (n == 0) {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          break;
        }
      }
    }
    throw new PrinterException("TIMEOUT", "The scale did not answer in time.");
  }
}
