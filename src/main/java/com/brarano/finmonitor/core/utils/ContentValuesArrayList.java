package com.brarano.finmonitor.core.utils;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * Custom implementation of {@link ArrayList} to store content values. This can be passed as a
 * parameter to any method or object that accepts a serializable.
 */
public class ContentValuesArrayList extends ArrayList<ContentValues> {
    /**
     * This stays fixed so serialized lists remain readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = -1247217349429503620L;
}
