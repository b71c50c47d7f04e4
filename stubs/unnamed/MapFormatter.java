/*
 * Stand-in for Google Analytics' parameter map formatter (obfuscated in the app; in package unnamed with the
 * decompiled PrefixedParams and PrefixedStringMap): "{key=value, ...}" in key order.
 */
package unnamed;

import java.util.Map;
import java.util.TreeMap;

public final class MapFormatter {

    private MapFormatter() {
    }

    public static String format(Map<String, String> map) {
        return new TreeMap<>(map).toString();
    }
}
