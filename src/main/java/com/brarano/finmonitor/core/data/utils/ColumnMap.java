package com.brarano.finmonitor.core.data.utils;

import android.content.ContentValues;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the keys of incoming ContentValues to a table's columns, with each value converted to the column's type.
 * Keys the table does not have are left out.
 */
public class ColumnMap {
    public enum Type {INTEGER, STRING, DOUBLE, BOOLEAN, LONG}

    private final Map<String, String> columns;
    private final Map<String, Type> types;

    private ColumnMap(Map<String, String> columns, Map<String, Type> types) {
        this.columns = columns;
        this.types = types;
    }

    /**
     * Copies only the keys added to the builder, in the order they were added, each under its
     * column name. A key present with a null value becomes an explicit null, while an absent key
     * is left out altogether.
     */
    public ContentValues map(ContentValues values) {
        ContentValues mapped = new ContentValues();
        for (Map.Entry<String, String> column : columns.entrySet()) {
            String key = column.getKey();
            if (!values.containsKey(key)) {
                continue;
            }
            String name = column.getValue();
            if (values.get(key) == null) {
                mapped.putNull(name);
                continue;
            }
            // add() always sets both maps, so every key from columns has a type here.
            switch (types.get(key)) {
                case INTEGER:
                    // A value that ContentValues cannot convert to the type comes back as null and
                    // is stored as null.
                    mapped.put(name, values.getAsInteger(key));
                    break;
                case LONG:
                    mapped.put(name, values.getAsLong(key));
                    break;
                case DOUBLE:
                    mapped.put(name, values.getAsDouble(key));
                    break;
                case BOOLEAN:
                    mapped.put(name, values.getAsBoolean(key));
                    break;
                default:
                    mapped.put(name, values.getAsString(key));
            }
        }
        return mapped;
    }

    public static class Builder {
        private final Map<String, String> columns = new LinkedHashMap<>();
        private final Map<String, Type> types = new LinkedHashMap<>();

        public Builder add(String key, String column, Type type) {
            columns.put(key, column);
            types.put(key, type);
            return this;
        }

        public ColumnMap build() {
            return new ColumnMap(columns, types);
        }
    }
}
