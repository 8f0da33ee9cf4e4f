package host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the parts of the system WebView that Robolectric lacks: androidx.webkit's feature
 * check (the page-to-native message channel and start scripts, as every current WebView has), that
 * channel, which keeps each listener by its JavaScript name and each start script, both with their
 * origins, and the service worker controller that Capacitor hands a client at start.
 */
public final class ShadowWebkit {
  public static final Map<String, WebViewCompat.WebMessageListener> LISTENERS = new ConcurrentHashMap<>();
  public static final Map<String, Set<String>> LISTENER_ORIGINS = new ConcurrentHashMap<>();
  public static final Map<String, Set<String>> SCRIPTS = new ConcurrentHashMap<>();

  @Implements(WebViewFeature.class)
  public static class Feature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
          || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
    }
  }

  @Implements(WebViewCompat.class)
  public static class Compat {
    @Implementation
    public static void addWebMessageListener(WebView view, String name, Set<String> origins,
        WebViewCompat.WebMessageListener listener) {
      LISTENERS.put(name, listener);
      LISTENER_ORIGINS.put(name, origins);
    }

    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> origins) {
      SCRIPTS.put(script, origins);
      return null;
    }

    @Resetter
    public static void reset() {
      LISTENERS.clear();
      LISTENER_ORIGINS.clear();
      SCRIPTS.clear();
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    public static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
