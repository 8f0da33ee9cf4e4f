package space.welnovan.pos;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class MainActivity extends BridgeActivity {

  // Callbacks waiting for the answer to the Nearby devices permission prompt.
  // A single prompt serves every caller queued while it is open.
  private final List<Consumer<Boolean>> waitingForBluetooth = new ArrayList<>();
  private final ActivityResultLauncher<String> bluetoothPermission =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        // The list is copied and cleared before the callbacks run. A callback that asks again then
        // starts a fresh prompt instead of adding to the list being iterated.
        List<Consumer<Boolean>> waiting = new ArrayList<>(waitingForBluetooth);
        waitingForBluetooth.clear();
        for (Consumer<Boolean> waiter : waiting) {
          waiter.accept(granted);
        }
      });

  // The customer-facing screen on the second display. Its lifecycle is this
  // activity's because a Presentation is a Dialog and disappears when the
  // activity does.
  private CustomerDisplay customerDisplay;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Keep the screen on while the till is in use.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Workspace pages load in this WebView; everything else is left to
        // Capacitor's own handling.
        Uri target = request.getUrl();
        if ("https".equals(target.getScheme())
            && PrinterBridge.isWorkspaceHost(target.getHost())) {
          // Returning false keeps workspace navigation inside the bridge WebView.
          return false;
        }
        return super.shouldOverrideUrlLoading(view, request);
      }
    });

    PrinterBridge.install(this, bridge.getWebView());
    customerDisplay = new CustomerDisplay(this);
  }

  CustomerDisplay customerDisplay() {
    return customerDisplay;
  }

  @Override
  public void onDestroy() {
    if (customerDisplay != null) customerDisplay.destroy();
    super.onDestroy();
  }

  /** Run {@code done} with whether Bluetooth access is allowed right now. */
  void withBluetoothPermission(Consumer<Boolean> done) {
    runOnUiThread(() -> {
      // Before Android 12, BLUETOOTH_CONNECT is not a runtime permission, so access is reported as
      // allowed without asking.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
          || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
              == PackageManager.PERMISSION_GRANTED) {
        done.accept(true);
        return;
      }
      waitingForBluetooth.add(done);
      // Only the first waiter launches the prompt. For example, three calls made while it is open
      // produce one prompt and three answers with the same result.
      if (waitingForBluetooth.size() == 1) {
        bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT);
      }
    });
  }
}
