/*
 * Registered through @Config on MainActivityTest, this replaces getInstance so each call returns a
 * new anonymous controller, and each bridge built in a test gets its own.
 */
package com.elnolio.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for a piece of the host: Robolectric has no WebView provider, so this hands
 * Capacitor's Bridge a ServiceWorkerController that does nothing.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Callers get null here, so calling a method on this result throws
                // NullPointerException.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
