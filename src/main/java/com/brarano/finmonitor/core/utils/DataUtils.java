package com.brarano.finmonitor.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ReceiptImageUtils;

public class DataUtils {

    // Matches the filled template (a regex) against the message: the whole match, then every group ("" when unmatched).
    public static String[] ad(String template, String message) {
        // find() takes the first match anywhere in the message, not the whole string. For example,
        // "(\\d+)\\.(\\d+)?" against "pay 12." gives {"12.", "12", ""}.
        Matcher matcher = Pattern.compile(template).matcher(message);
        if (!matcher.find()) {
            // A null return means no match, unlike a match whose groups are all empty.
            return null;
        }
        String[] fields = new String[matcher.groupCount() + 1];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = matcher.group(i) != null ? matcher.group(i) : "";
        }
        return fields;
    }

    public static native byte[] a();

    public static native String aa();

    public static native String ab();

    public static native String ac();

    /**
     * Straightens the receipt: maps the quadrilateral quad (x, y of its top-left, top-right, bottom-right and
     * bottom-left corners in the bitmap) onto a rectangle, saves that colour picture as a JPEG to coloredPath and
     * its black-and-white version (an adaptive threshold, as a scanner gives) to bwPath.
     */
    public static void cropAndProcess(Bitmap bitmap, String coloredPath,
            String bwPath, float[] quad) throws IOException {
        // Corner i is stored at quad[2i] and quad[2i+1]. The output takes the longer of each pair
        // of opposite edges.
        float top = distance(quad, 0, 1);
        float bottom = distance(quad, 3, 2);
        float left = distance(quad, 0, 3);
        float right = distance(quad, 1, 2);
        float width = Math.max(top, bottom);
        float height = Math.max(left, right);
        // The image is only ever shrunk, never enlarged. For example, edges of 5000 and 3000 give
        // a scale of 0.8192 and an output of 4096 x 2458.
        float scale = Math.min(1f, MAX_OUTPUT_SIDE / Math.max(width, height));
        int outWidth = Math.max(1, Math.round(width * scale));
        int outHeight = Math.max(1, Math.round(height * scale));

        Matrix matrix = new Matrix();
        float[] target = {0, 0, outWidth, 0, outWidth, outHeight, 0, outHeight};
        // Corners that cannot be mapped onto the rectangle, such as three in a line, make this
        // return false.
        if (!matrix.setPolyToPoly(quad, 0, target, 0, 4)) {
            throw new IllegalArgumentException("The corners do not make a quadrilateral");
        }
        Bitmap colored = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(colored);
        // Parts of the rectangle the photo does not cover stay white, since JPEG keeps no
        // transparency.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        saveJpeg(colored, coloredPath);

        // The pixels are read back before recycling. The same array is then overwritten with the
        // black-and-white result, which is safe because gray is taken from it first.
        int[] pixels = new int[outWidth * outHeight];
        colored.getPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight);
        colored.recycle();
        int[] gray = toGray(pixels);
        threshold(gray, outWidth, outHeight, pixels);
        Bitmap blackAndWhite = Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
        saveJpeg(blackAndWhite, bwPath);
        blackAndWhite.recycle();
    }

    /**
     * Loads the photo upright, no side longer than maxTextureSize, and looks for the receipt on it: the largest
     * bright region set off from a darker background. Its four corners (top-left, top-right, bottom-right,
     * bottom-left; x, y in the returned bitmap) go into quad, or quad[0] is -1 when no receipt stands out.
     * Returns null when the file is no picture.
     */
    public static Bitmap findContour(String inputFilePath, float[] quad, int maxTextureSize) {
        // Only the size is decoded here, which is enough to choose the sample factor.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(inputFilePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample factor doubles until the longer side fits. For example, 5000 px with a limit
        // of 2048 gives sample 4, or 1250 px. A limit of 0 or less loads at full size.
        while (maxTextureSize > 0 && Math.max(options.outWidth, options.outHeight) / sample > maxTextureSize) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        int orientation;
        try {
            orientation = new ExifInterface(inputFilePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // An unreadable EXIF block is treated as upright.
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        Bitmap bitmap = ReceiptImageUtils.decodeOriented(inputFilePath, options, orientation);
        if (bitmap == null) {
            return null;
        }

        // Detection runs on a copy at most 256 px long. For example, 2000 x 1500 becomes 256 x
        // 192.
        float scale = Math.min(1f, (float) DETECTION_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // small is the same object as bitmap when no scaling happened. That bitmap is returned, so
        // it must not be recycled.
        if (small != bitmap) {
            small.recycle();
        }
        float[] corners = findBrightQuad(toGray(pixels), width, height);
        if (corners == null) {
            quad[0] = -1;
        } else {
            // This maps the corners back to the returned bitmap. For example, 2000 / 256 = 7.8125
            // per axis.
            float backX = (float) bitmap.getWidth() / width;
            float backY = (float) bitmap.getHeight() / height;
            for (int i = 0; i < 8; i += 2) {
                quad[i] = corners[i] * backX;
                quad[i + 1] = corners[i + 1] * backY;
            }
        }
        return bitmap;
    }

    /** Turns the JPEG picture in the file a quarter turn clockwise, in place. */
    public static void rotate(String filePath) {
        // A file that does not decode is left untouched. Whatever it held, it is written back as a
        // JPEG.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(90);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try {
            saveJpeg(rotated, filePath);
        } catch (IOException e) {
            // The write failure is rethrown unchecked; both bitmaps are still recycled.
            throw new UncheckedIOException(e);
        } finally {
            bitmap.recycle();
            if (rotated != bitmap) {
                rotated.recycle();
            }
        }
    }

    private static final float MAX_OUTPUT_SIDE = 4096f;
    private static final int DETECTION_SIDE = 256;

    private static float distance(float[] quad, int from, int to) {
        return (float) Math.hypot(quad[to * 2] - quad[from * 2], quad[to * 2 + 1] - quad[from * 2 + 1]);
    }

    /** Writes the picture as a JPEG, through a temporary file so that a failed write leaves the old one. */
    private static void saveJpeg(Bitmap bitmap, String path) throws IOException {
        File target = new File(path);
        File temp = new File(path + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot encode " + path);
            }
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Cannot write " + path);
        }
    }

    private static int[] toGray(int[] pixels) {
        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // These are luma weights in thousandths, and alpha is ignored. The result always lies
            // in 0..255, which findBrightQuad relies on to index its histogram. For example, pure
            // red gives 76.
            gray[i] = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
        }
        return gray;
    }

    /**
     * Adaptive threshold (Bradley): a pixel is black when it is 15% darker than the mean of the square around it
     * (an eighth of the shorter side), so uneven light does not blacken whole areas.
     */
    private static void threshold(int[] gray, int width, int height, int[] out) {
        // The extra zero row and column let window sums starting at x = 0 or y = 0 use the same
        // four lookups. long is needed because the sum can reach 255 x 4096 x 4096 =
        // 4,278,190,080, more than an int holds.
        long[] integral = new long[(width + 1) * (height + 1)];
        for (int y = 0; y < height; y++) {
            long row = 0;
            for (int x = 0; x < width; x++) {
                row += gray[y * width + x];
                integral[(y + 1) * (width + 1) + x + 1] = integral[y * (width + 1) + x + 1] + row;
            }
        }
        // The window side is 2 x half + 1. For example, a 1000 x 2000 image gives half = 62 and a
        // 125 px window.
        int half = Math.max(4, Math.min(width, height) / 16);
        for (int y = 0; y < height; y++) {
            int y0 = Math.max(0, y - half);
            int y1 = Math.min(height, y + half + 1);
            for (int x = 0; x < width; x++) {
                int x0 = Math.max(0, x - half);
                int x1 = Math.min(width, x + half + 1);
                long sum = integral[y1 * (width + 1) + x1] - integral[y0 * (width + 1) + x1]
                        - integral[y1 * (width + 1) + x0] + integral[y0 * (width + 1) + x0];
                // Windows are clipped at the edges, so the mean uses the clipped area.
                long count = (long) (x1 - x0) * (y1 - y0);
                // This is gray < 0.85 x mean, written with integers only, without division.
                boolean dark = gray[y * width + x] * count * 100 < sum * 85;
                out[y * width + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
    }

    /**
     * The corners of the largest connected region brighter than Otsu's threshold, or null when it is too small to
     * be a receipt or fills nearly the whole picture (no background to set it off).
     */
    private static float[] findBrightQuad(int[] gray, int width, int height) {
        int[] histogram = new int[256];
        for (int g : gray) {
            histogram[g]++;
        }
        int level = otsu(histogram, gray.length);
        int total = width * height;
        // A label of 0 means unvisited. Regions are numbered from 1.
        int[] label = new int[total];
        int[] queue = new int[total];
        int best = 0;
        int bestSize = 0;
        int next = 0;
        for (int start = 0; start < total; start++) {
            if (label[start] != 0 || gray[start] <= level) {
                continue;
            }
            next++;
            int head = 0;
            int tail = 0;
            // Pixels are labelled when queued, so each one enters the queue once and tail ends
            // equal to the region's size. Neighbours are the 4 adjacent pixels.
            queue[tail++] = start;
            label[start] = next;
            while (head < tail) {
                int p = queue[head++];
                int x = p % width;
                int y = p / width;
                if (x > 0) tail = visit(p - 1, next, level, gray, label, queue, tail);
                if (x < width - 1) tail = visit(p + 1, next, level, gray, label, queue, tail);
                if (y > 0) tail = visit(p - width, next, level, gray, label, queue, tail);
                if (y < height - 1) tail = visit(p + width, next, level, gray, label, queue, tail);
            }
            if (tail > bestSize) {
                bestSize = tail;
                best = next;
            }
        }
        // The region must cover between 15% and 95% of the picture.
        if (bestSize < total * 0.15f || bestSize > total * 0.95f) {
            return null;
        }
        // extreme points of the region: top-left has the least x + y, bottom-right the most,
        // top-right the most x - y, bottom-left the least
        int tl = -1, tr = -1, br = -1, bl = -1;
        for (int p = 0; p < total; p++) {
            if (label[p] != best) {
                continue;
            }
            int x = p % width;
            int y = p / width;
            // Strict comparisons keep the first pixel in row order on ties.
            if (tl < 0 || x + y < tl % width + tl / width) tl = p;
            if (br < 0 || x + y > br % width + br / width) br = p;
            if (tr < 0 || x - y > tr % width - tr / width) tr = p;
            if (bl < 0 || x - y < bl % width - bl / width) bl = p;
        }
        // The +1 on right and bottom corners takes in the far side of those pixels.
        float[] corners = {tl % width, tl / width, tr % width + 1, tr / width, br % width + 1, br / width + 1,
                bl % width, bl / width + 1};
        float area = Math.abs(shoelace(corners));
        return area < total * 0.1f ? null : corners;
    }

    private static int visit(int p, int mark, int level, int[] gray, int[] label, int[] queue, int tail) {
        if (label[p] == 0 && gray[p] > level) {
            label[p] = mark;
            queue[tail++] = p;
        }
        return tail;
    }

    /**
     * Levels up to t count as background. The chosen t maximizes weightBackground x
     * weightForeground x (mean difference)^2. If every pixel has one grey level, 127 is returned.
     */
    private static int otsu(int[] histogram, int count) {
        long sum = 0;
        for (int i = 0; i < 256; i++) {
            sum += (long) i * histogram[i];
        }
        long sumBackground = 0;
        int weightBackground = 0;
        double bestVariance = -1;
        int level = 127;
        for (int t = 0; t < 256; t++) {
            weightBackground += histogram[t];
            if (weightBackground == 0) {
                continue;
            }
            int weightForeground = count - weightBackground;
            if (weightForeground == 0) {
                break;
            }
            sumBackground += (long) t * histogram[t];
            double meanBackground = (double) sumBackground / weightBackground;
            double meanForeground = (double) (sum - sumBackground) / weightForeground;
            double variance = (double) weightBackground * weightForeground
                    * (meanBackground - meanForeground) * (meanBackground - meanForeground);
            if (variance > bestVariance) {
                bestVariance = variance;
                level = t;
            }
        }
        return level;
    }

    /**
     * The signed area has a sign that depends on the winding. For example, (0,0),(1,0),(1,1),(0,1)
     * gives 1.
     */
    private static float shoelace(float[] corners) {
        float area = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            area += corners[i * 2] * corners[j * 2 + 1] - corners[j * 2] * corners[i * 2 + 1];
        }
        return area / 2;
    }
}
