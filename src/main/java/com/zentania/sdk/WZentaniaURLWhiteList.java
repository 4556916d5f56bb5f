package com.zentania.sdk;

public class WZentaniaURLWhiteList extends ExcludeListFilter {

	public WZentaniaURLWhiteList() {
	}
}
