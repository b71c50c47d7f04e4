/*
 * Loads the image at imagePath through DataUtils.findContour, which returns a bitmap and fills a
 * float buffer with contour points. The buffer is turned into a list of Point objects, and both
 * are wrapped in a ContourResult that loadData returns.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.brarano.finmonitor.core.opencv.Point;
import com.brarano.finmonitor.core.utils.DataUtils;

import java.util.ArrayList;

public class ContourFinder extends ProgressTask<ContourFinder.ContourResult> {
	public static final String TAG = "rw";

	private final String imagePath;

	public static class ContourResult {
		public final Bitmap bitmap;
		public final ArrayList<Point> points = new ArrayList<>();

		public ContourResult(Bitmap bitmap, ArrayList<Point> points) {
			this.bitmap = bitmap;
			// A null list leaves the result with an empty points list, so callers never have to
			// null-check points.
			if (points != null) this.points.addAll(points);
		}
	}


	public ContourFinder(String imagePath) {
		super(ContourResult.class);
		this.imagePath = imagePath;
		setCacheMode(null);
	}

	@Override
	public ContourResult loadData() {
		return findContour();
	}


	public ContourResult findContour() {
		final long startTime = System.currentTimeMillis();
		// Eight floats hold four x,y pairs; for example {10,20,30,40,...} becomes Point(10,20),
		// Point(30,40) and so on.
		float[] resultPoints = new float[8];
		final Bitmap bitmap = DataUtils.findContour(imagePath, resultPoints, ReceiptImageUtils.maxTextureSize);
		ArrayList<Point> points = null;
		// A -1 in the first slot is the no-contour case: points stays null and the result carries
		// an empty list.
		if (resultPoints[0] != -1) {
			points = new ArrayList<>(4);
			for (int i = 0; i < resultPoints.length; i += 2) {
				points.add(new Point(resultPoints[i], resultPoints[i + 1]));
			}
		}
		// The bitmap is checked only after the points are parsed, so an unreadable image throws
		// even if the buffer was filled.
		if (bitmap == null) {
			throw new IllegalArgumentException("Cant read image");
		}
		Log.i("FindContour", String.valueOf(System.currentTimeMillis() - startTime));
		return new ContourResult(bitmap, points);
	}
}
