package com.pelvarix.ads;

import pelvarix.Logger;
import pelvarix.VponNativeAdController;

/**
 * Developer switches for SDK logging and for whether native ads use a WebView.
 */
public class Utils {

    public static void off() {

        Logger.disable();
    }

    public static void on() {

        Logger.enable();
    }

    public static void onS() {

        Logger.enableSummary();
    }

    /**
     * Native ads stop using a WebView until useWVForNA is called; the setting is static, so it
     * affects every controller.
     */
    public static void dontUseWVForNA() {

        VponNativeAdController.enableDontUseWebView();
    }

    public static void useWVForNA() {

        VponNativeAdController.disableDontUseWebView();
    }

}
