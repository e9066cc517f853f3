/*
 * Holds the public key string that the main activity passes to in-app billing setup.
 */
package com.cylatra.seaofwar;

public class GlobaleParameter {
   public static final String publicKey = "YOUR_PLAY_BILLING_PUBLIC_KEY";
}
