/*
 * Holds one shared string constant, APP_ID, readable without creating an instance.
 */
package com.prirodex.xingliangou.constant;

public class Constants {

    public static final String APP_ID = "YOUR_APP_ID";
}
