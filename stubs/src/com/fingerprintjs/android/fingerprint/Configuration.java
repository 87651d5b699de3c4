// Stand-in for fingerprintjs-android (not served): the fingerprinter's configuration.
package com.fingerprintjs.android.fingerprint;

public class Configuration {
    final int version;

    public Configuration(int version) {
        this.version = version;
    }
}
