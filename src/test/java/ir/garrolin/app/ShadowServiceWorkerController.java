package ir.garrolin.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host-side stand-in for the phone's service worker controller, which Robolectric lacks and
 * Capacitor's Bridge asks for at start: it accepts the bridge's client.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * A single instance is returned on every call. Its settings are null, and the client it is
     * given is dropped.
     */
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    public static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
