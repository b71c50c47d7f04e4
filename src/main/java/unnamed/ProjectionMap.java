package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * A query's projection map: each column name a caller may ask for, with the SQL it stands for.
 */
public class ProjectionMap {
    private final Map<String, String> map;

    /**
     * The built map is the builder's own map, so columns added after build also show in maps
     * already built.
     */
    private ProjectionMap(Map<String, String> map) {
        this.map = map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public static class ProjectionMapBuilder {
        private final Map<String, String> map;

        public ProjectionMapBuilder() {
            map = new HashMap<>();
        }

        /**
         * Copies base so that additions leave the given map unchanged.
         */
        public ProjectionMapBuilder(Map<String, String> base) {
            map = new HashMap<>(base);
        }

        public ProjectionMapBuilder addColumn(String name, String table, String column) {
            // Example: addColumn("total", "t", "sum") maps "total" to "t.sum AS total"; a repeated
            // name replaces the earlier entry.
            map.put(name, table + "." + column + " AS " + name);
            return this;
        }

        public ProjectionMapBuilder addExpression(String name, String expression) {
            map.put(name, expression + " AS " + name);
            return this;
        }

        public ProjectionMap build() {
            return new ProjectionMap(map);
        }
    }
}
