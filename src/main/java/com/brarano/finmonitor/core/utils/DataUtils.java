package com.brarano.finmonitor.core.utils;

import android.graphics.Bitmap;

public class DataUtils {

    static {
        System.loadLibrary("DataUtils");
    }

    public static native String[] ad(String inputFilePath, String filter);

    public static native byte[] a();

    public static native String aa();

    public static native String ab();

    public static native String ac();

    public static native void cropAndProcess(Bitmap bitmap, String inputFilePath,
            String outputfilePath, float[] quad);

    public static native Bitmap findContour(String inputFilePath, float[] quad, int shouldSharpen);

    public static native void rotate(String filePath);
}
