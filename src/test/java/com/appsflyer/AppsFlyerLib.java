// Test data: the library of a receiver that GSInstallReferrer forwards to, at build 4.10.
package com.appsflyer;

public class AppsFlyerLib {
    public static final String BUILD_NUMBER = "4.10.2";
}
