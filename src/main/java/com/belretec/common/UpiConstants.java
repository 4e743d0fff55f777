/*
 * Shared text constants: the UPI URI scheme prefix and the notice that the verify screen shows for
 * a device already registered.
 */
package com.belretec.common;

public class UpiConstants {
    public static final String UPI_SCHEME = "upi://";
    public static final String DEVICE_INFO_TEXT =
            "This device is already registered with your mobile number. Continue to use it.";
}
