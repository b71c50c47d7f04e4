/*
 * A SparseBooleanArray that can be written to a Parcel. writeToParcel flattens the entries into a
 * count, a key array and a value array. The creator reads them back in that same order and puts
 * each pair into a new instance.
 */
package com.brarano.finmonitor.core.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {
    public static Creator<SparseBooleanArrayParcelable> CREATOR
            = new Creator<SparseBooleanArrayParcelable>() {
        public SparseBooleanArrayParcelable createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        public SparseBooleanArrayParcelable[] newArray(int size) {
            return createArray(size);
        }

        public SparseBooleanArrayParcelable readFromParcel(Parcel source) {
            SparseBooleanArrayParcelable array = new SparseBooleanArrayParcelable();
            // The size read first fixes the array lengths; readIntArray and readBooleanArray need
            // arrays of exactly the written length.
            int size = source.readInt();
            int[] keys = new int[size];
            boolean[] values = new boolean[size];
            source.readIntArray(keys);
            source.readBooleanArray(values);
            for (int i = 0; i < size; i++) {
                array.put(keys[i], values[i]);
            }
            return array;
        }

        public SparseBooleanArrayParcelable[] createArray(int size) {
            return new SparseBooleanArrayParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // keyAt walks the keys in ascending order, so keys[i] and values[i] stay paired; {3:true,
        // 7:false} is written as 2, [3,7], [true,false].
        int[] keys = new int[size()];
        boolean[] values = new boolean[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = keyAt(i);
            values[i] = valueAt(i);
        }
        dest.writeInt(size());
        dest.writeIntArray(keys);
        dest.writeBooleanArray(values);
    }
}
