package com.sylelor.android.allchess;

/**
 * Ids of the data binding variables; {@code _all} stands for all of them.
 */
public class BR {
    /**
     * Zero is the only id declared here, so no single variable has an id.
     */
    public static final int _all = 0;
}
