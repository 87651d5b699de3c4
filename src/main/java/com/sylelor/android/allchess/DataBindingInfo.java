/*
 * An empty class whose only member is a public no-argument constructor.
 */
package com.sylelor.android.allchess;

public class DataBindingInfo {
    public DataBindingInfo() {
    }
}
