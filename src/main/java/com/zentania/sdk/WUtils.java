package com.zentania.sdk;

public class WUtils extends AppUtils {

	public WUtils() {
	}
	
}
