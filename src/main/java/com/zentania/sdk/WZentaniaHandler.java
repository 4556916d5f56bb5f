package com.zentania.sdk;

public class WZentaniaHandler extends MessageHandlerBase {

}
