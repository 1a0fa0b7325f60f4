package id.saku.money;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider, so the real ServiceWorkerController.getInstance() throws
 * UnsupportedOperationException (WebViewFactory.getProvider). Capacitor's Bridge calls it while
 * loading the WebView when resolveServiceWorkerRequests is on (the default).
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    public static volatile ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient c) {
                client = c;
            }
        };
    }
}
