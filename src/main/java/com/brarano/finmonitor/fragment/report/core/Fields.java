/*
 * Holds three report display flags, with only primary on by default, and sends them through a
 * Parcel as one byte each in a fixed order.
 */
package com.brarano.finmonitor.fragment.report.core;

import android.os.Parcel;
import android.os.Parcelable;

public class Fields implements Parcelable {

    public boolean showPrimary = true;
    public boolean showSecondary = false;
    public boolean showTotal = false;

    public Fields() {
    }

    /**
     * The bytes are read in the order writeToParcel writes them, and any nonzero byte counts as
     * true.
     */
    Fields(Parcel in) {
        showPrimary = in.readByte() != 0x00;
        showSecondary = in.readByte() != 0x00;
        showTotal = in.readByte() != 0x00;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (showPrimary ? 0x01 : 0x00));
        dest.writeByte((byte) (showSecondary ? 0x01 : 0x00));
        dest.writeByte((byte) (showTotal ? 0x01 : 0x00));
    }

    public static final Creator<Fields> CREATOR = new Creator<Fields>() {
        @Override
        public Fields createFromParcel(Parcel in) {
            return new Fields(in);
        }

        @Override
        public Fields[] newArray(int size) {
            return new Fields[size];
        }
    };

    /**
     * A null source leaves all three flags unchanged.
     */
    public void copyFrom(Fields src) {
        if (src != null) {
            this.showPrimary = src.showPrimary;
            this.showSecondary = src.showSecondary;
            this.showTotal = src.showTotal;
        }
    }
}
