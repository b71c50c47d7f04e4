/*
 * Keeps string pairs and builds a new map with every key prefixed, leaving the stored entries
 * unchanged.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class PrefixedParams {

  private Map<String,String> entries = new HashMap<String, String>();

  public final Map<String,String> withPrefix(String prefix) {
    Map<String, String> result = new HashMap<String, String>();
    for (Map.Entry<String, String> entry : entries.entrySet()) {
      String prefixText = String.valueOf(prefix);
      String keyText = String.valueOf(entry.getKey());
      // Prefix "p" and key "id" give "pid"; a null prefix or key first becomes the text "null".
      result.put(keyText.length() != 0 ? prefixText.concat(keyText) : new String(prefixText),
          entry.getValue());
    }
    return result;
  }

  @Override
  public String toString() {
    return MapFormatter.format(entries);
  }

}
