/*
 * Unchecked exception with no fields, message or state of its own.
 */
package com.brarano.finmonitor.core.sms;

public class NoParserException extends RuntimeException {
}
