/*
 * Checked exception that adds nothing to Exception, so callers must catch or declare it.
 */
package com.brarano.finmonitor.core.fingerprint;

public class NullKeyException extends Exception {

}
