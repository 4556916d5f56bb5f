package com.zentania.sdk;

public class WZentaniaWebChromeClient extends WebChromeClientBase {

	public WZentaniaWebChromeClient() {
	}
}
