/*
 * Crops the bitmap from the stored contour result to a quadrilateral from the given points and
 * writes outputs to the inherited colored and black-and-white paths, then lets the parent decode
 * the result. A ContourFinder result must already be stored under ContourFinder.TAG.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.core.opencv.Point;
import com.brarano.finmonitor.core.utils.DataUtils;

import java.io.IOException;
import java.util.ArrayList;

public class CropImageTask extends ReceiptImageRequest {

    private final ArrayList<Point> points;

    public CropImageTask(ArrayList<Point> points, boolean doConvert) {
        super(doConvert);
        this.points = points;
    }

    @Override
    public Bitmap decodeBitmap() throws IOException {
        long start = System.currentTimeMillis();

        ContourFinder.ContourResult result = (ContourFinder.ContourResult) FinmonitorApp.instance.getStoredObject(ContourFinder.TAG);

        // Points are flattened into x,y pairs, so the array has room for four points; e.g. the
        // third point lands at indices 4 and 5.
        float[] bordersCorrected = new float[8];
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            bordersCorrected[i * 2] = p.x;
            bordersCorrected[i * 2 + 1] = p.y;
        }

        DataUtils.cropAndProcess(result.bitmap, coloredPath, bwPath, bordersCorrected);

        // Logs the time the crop took, in milliseconds, under the CropAndProcess tag.
        Log.i("CropAndProcess", String.valueOf(System.currentTimeMillis() - start));

        return super.decodeBitmap();
    }
}
