package com.bratavio.bluzone.Utils;

/**
 * Tells whether the app runs inside an Espresso UI test, where screens use fixed test data
 * instead of Bluetooth. Espresso is on the class path only in such a test.
 */
public class UITestingUtil {

    private static Boolean sRunningInTest;

    public static synchronized boolean isRunningInTest() {
        if (sRunningInTest == null) {
            try {
                Class.forName("androidx.test.espresso.Espresso");
                sRunningInTest = true;
            } catch (ClassNotFoundException e) {
                sRunningInTest = false;
            }
        }
        return sRunningInTest;
    }
}
