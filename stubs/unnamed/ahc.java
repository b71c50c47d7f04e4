/*
 * Stand-in for Google Analytics' hit builders (obfuscated as `ahc` in the app; it lives in package
 * unnamed so that unnamed/EntityUtils resolves it without an import): e builds a transaction hit,
 * c an item hit, each as a plain map of fields; a() returns the map. Nothing is sent anywhere.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ahc {

    /** Transaction hit: a(id), b(affiliation), a(revenue), a() builds. */
    public static class e {
        private final Map<String, String> fields = new HashMap<>();

        public e() {
            // Keys here are plain words; Google Analytics' hit builders use its parameter names
            // instead, such as "&t" and "&ti".
            fields.put("hitType", "transaction");
        }

        public e a(String transactionId) {
            fields.put("transactionId", transactionId);
            return this;
        }

        public e b(String affiliation) {
            fields.put("affiliation", affiliation);
            return this;
        }

        public e a(double revenue) {
            fields.put("revenue", Double.toString(revenue));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(fields);
        }
    }

    /** Item hit: a(transaction id), b(name), c(sku), a(price), a(quantity), a() builds. */
    public static class c {
        private final Map<String, String> fields = new HashMap<>();

        public c() {
            fields.put("hitType", "item");
        }

        public c a(String transactionId) {
            fields.put("transactionId", transactionId);
            return this;
        }

        public c b(String name) {
            fields.put("name", name);
            return this;
        }

        public c c(String sku) {
            fields.put("sku", sku);
            return this;
        }

        public c a(double price) {
            fields.put("price", Double.toString(price));
            return this;
        }

        public c a(long quantity) {
            fields.put("quantity", Long.toString(quantity));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(fields);
        }
    }
}
