package com.zentania.sdk;

import android.webkit.WebChromeClient;

/**
 * The chrome client that browser mini apps give their web views.
 */
public class WebChromeClientBase extends WebChromeClient {
}
