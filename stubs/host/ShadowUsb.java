package host;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for USB printers and scales and for Android's USB permission dialog. Robolectric's
 * connection shadow pipes all transfers into one small pipe nobody can reach; this one keeps per
 * device name what it was sent (SENT) and its last control transfer (CONTROL, a scale's line
 * coding), and answers bulk reads from ANSWERS, then with silence. Permission requests go to ASKED.
 */
public final class ShadowUsb {
  public static final Map<String, ByteArrayOutputStream> SENT = new ConcurrentHashMap<>();
  public static final Map<String, byte[]> CONTROL = new ConcurrentHashMap<>();
  public static final Map<String, ByteArrayInputStream> ANSWERS = new ConcurrentHashMap<>();
  public static final List<String> ASKED = new CopyOnWriteArrayList<>();

  @Implements(UsbManager.class)
  public static class Manager extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
      ASKED.add(device.getDeviceName());
    }

    @Resetter
    public static void reset() {
      ShadowUsbManager.reset();
      SENT.clear();
      CONTROL.clear();
      ANSWERS.clear();
      ASKED.clear();
    }
  }

  @Implements(UsbDeviceConnection.class)
  public static class Connection {
    @RealObject private UsbDeviceConnection real;

    private String device() {
      return ReflectionHelpers.<UsbDevice>getField(real, "mDevice").getDeviceName();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
      return true;
    }

    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] data, int length, int timeout) {
      CONTROL.put(device(), Arrays.copyOf(data, length));
      return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] data, int offset, int length, int timeout) {
      if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
        ByteArrayInputStream answer = ANSWERS.get(device());
        return answer != null ? answer.read(data, offset, length) : -1;
      }
      SENT.computeIfAbsent(device(), d -> new ByteArrayOutputStream()).write(data, offset, length);
      return length;
    }
  }
}
