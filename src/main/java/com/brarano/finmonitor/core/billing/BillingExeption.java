/*
 * Checked exception for billing errors carrying a failure flag, optional details and a numeric
 * code. The code stays 0 unless the int constructor sets it.
 */
package com.brarano.finmonitor.core.billing;

public class BillingExeption extends Exception {

    final public String[] details;
    final public boolean failed;
    public int code;

    public BillingExeption() {
        this(false, null);
    }

    public BillingExeption(int code) {
        this(false, null);
        this.code = code;
    }


    public BillingExeption(boolean failed, String[] details) {
        this.failed = failed;
        this.details = details;
    }

    @Override
    public String getMessage() {
        return failed + "-" + details + "-" + code;
    }
}
