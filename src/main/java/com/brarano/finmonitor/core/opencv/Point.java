/*
 * A mutable 2D float point that can be passed in a Parcel. Its coordinates are written x then y
 * and read back in the same order. equals and hashCode compare the exact float values.
 */
package com.brarano.finmonitor.core.opencv;

import android.os.Parcel;
import android.os.Parcelable;

public class Point implements Parcelable {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point() {
        this(0, 0);
    }

    /**
     * Must read in the same order that writeToParcel writes (x, then y), or the coordinates come
     * back swapped.
     */
    protected Point(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Point point = (Point) o;

        // Float.compare treats NaN as equal to NaN and tells -0.0f apart from +0.0f, unlike ==.
        return Float.compare(point.x, x) == 0 && Float.compare(point.y, y) == 0;
    }

    @Override
    public int hashCode() {
        // -0.0f == +0.0f is true, so both zeros hash to 0. Equal points still get equal hashes;
        // the two zeros just share a bucket.
        int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "{" + x + ", " + y + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    public static final Creator<Point> CREATOR = new Creator<Point>() {
        @Override
        public Point createFromParcel(Parcel in) {
            return new Point(in);
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };
}
