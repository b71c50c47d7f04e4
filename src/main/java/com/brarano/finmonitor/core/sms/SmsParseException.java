/*
 * Unchecked exception that carries an SMS sender, its body and a map of string keys to integer
 * values, so a handler can inspect what was parsed.
 */
package com.brarano.finmonitor.core.sms;

import java.util.HashMap;

public class SmsParseException extends RuntimeException {
  private final String sender;
  private final String body;
  private final HashMap<String, Integer> values = new HashMap<>();

  public SmsParseException(String sender, String body, HashMap<String, Integer> values) {
    this.sender = sender;
    this.body = body;
    // Entries are copied into this exception's own map, so later changes to the caller's map don't
    // show here.
    this.values.putAll(values);
  }

  public HashMap<String, Integer> getValues() {
    return values;
  }

  public String getSender() {
    return sender;
  }

  public String getBody() {
    return body;
  }
}
