/*
 * A parcelable holder of three strings (type, value and extra) so an entity reference can travel
 * in bundles and intents. The creator rebuilds it through the package-private Parcel constructor,
 * which must read the fields in the order writeToParcel writes them.
 */
package com.brarano.finmonitor.core.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reference to an entity: its type, the value identifying it and an optional extra value.
 */
public class EntityId implements Parcelable {

    public static final Creator<EntityId> CREATOR = new Creator<EntityId>() {
        public EntityId createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        public EntityId[] newArray(int size) {
            return createArray(size);
        }

        public EntityId readFromParcel(Parcel source) {
            return new EntityId(source);
        }

        public EntityId[] createArray(int size) {
            return new EntityId[size];
        }
    };

    public String type;
    public String value;
    public String extra;

    public EntityId(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Stores the number as its decimal string, so 42 becomes "42"; extra stays null.
     */
    public EntityId(String type, long value) {
        this.type = type;
        this.value = String.valueOf(value);
    }

    public EntityId(String type, String value, String extra) {
        this.type = type;
        this.value = value;
        this.extra = extra;
    }

    /**
     * The order type, value, extra must match writeToParcel; a null field written there reads back
     * as null.
     */
    EntityId(Parcel in) {
        type = in.readString();
        value = in.readString();
        extra = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(value);
        dest.writeString(extra);
    }

    /**
     * Overwrites all three fields from entityId, which must not be null.
     */
    public void copyFrom(EntityId entityId) {
        this.type = entityId.type;
        this.value = entityId.value;
        this.extra = entityId.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
