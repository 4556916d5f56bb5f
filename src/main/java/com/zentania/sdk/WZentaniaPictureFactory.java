package com.zentania.sdk;

public class WZentaniaPictureFactory extends IconFactory {

}
