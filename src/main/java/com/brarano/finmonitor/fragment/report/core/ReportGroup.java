/*
 * Describes one report grouping: a visibility flag, a label resolved from a string resource, a
 * key, a summary, a detail and a sort order. It can be sent through a Parcel, and groups sort by
 * ascending sortOrder.
 */
package com.brarano.finmonitor.fragment.report.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.brarano.finmonitor.FinmonitorApp;

/**
 * Comparable is raw, so compareTo casts its argument and throws ClassCastException for anything
 * that is not a ReportGroup.
 */
public class ReportGroup implements Parcelable, Comparable {

    public boolean visible;
    public final String label;
    public final String key;
    public final String summary;
    public final String detail;
    public int sortOrder;

    @Override
    public int compareTo(Object another) {
        return compareSortOrder((ReportGroup) another);
    }

    public ReportGroup(boolean visible, int labelId, String key, String summary, String detail, int sortOrder) {
        this.visible = visible;
        // The label is resolved at construction through FinmonitorApp.instance, which must already
        // be set, and the resolved text rather than the resource id is what gets parcelled.
        this.label = FinmonitorApp.instance.getString(labelId);
        this.key = key;
        this.summary = summary;
        this.detail = detail;
        this.sortOrder = sortOrder;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them.
     */
    protected ReportGroup(Parcel in) {
        visible = in.readByte() != 0x00;
        label = in.readString();
        key = in.readString();
        summary = in.readString();
        detail = in.readString();
        sortOrder = in.readInt();
    }

    public int compareSortOrder(final ReportGroup another) {
        // This is an explicit three-way comparison, which unlike subtraction cannot overflow; for
        // example, sort orders 2 and 5 give -1.
        return this.sortOrder < another.sortOrder ? -1 : this.sortOrder == another.sortOrder ? 0 : 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (visible ? 0x01 : 0x00));
        dest.writeString(label);
        dest.writeString(key);
        dest.writeString(summary);
        dest.writeString(detail);
        dest.writeInt(sortOrder);
    }

    public static final Creator<ReportGroup> CREATOR = new Creator<ReportGroup>() {
        @Override
        public ReportGroup createFromParcel(Parcel in) {
            return new ReportGroup(in);
        }

        @Override
        public ReportGroup[] newArray(int size) {
            return new ReportGroup[size];
        }
    };
}
