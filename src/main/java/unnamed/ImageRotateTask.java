/*
 * Rotates the colored and black-and-white image files on two worker threads. It waits until both
 * rotations have finished, then decodes the result through the parent's decodeBitmap.
 */
package unnamed;

import android.graphics.Bitmap;

import com.brarano.finmonitor.core.utils.DataUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageRotateTask extends ReceiptImageRequest {


	public ImageRotateTask(boolean blackAndWhite) {
		super(blackAndWhite);
	}

	@Override
	public Bitmap loadData() throws IOException {
		return decodeBitmap();
	}

	@Override
	public Bitmap decodeBitmap() throws IOException {
		ExecutorService executorService = Executors.newFixedThreadPool(2);
		executorService.submit(new Runnable() {
			@Override
			public void run() {
                DataUtils.rotate(coloredPath);
			}
		});
		executorService.submit(new Runnable() {
			@Override
			public void run() {
                DataUtils.rotate(bwPath);
			}
		});

		// shutdown lets both submitted rotations run to completion. The loop spins until they end,
		// so the parent decodes files that are already rotated.
		executorService.shutdown();
		while (!executorService.isTerminated()) {
			// just waiting
		}
		return super.decodeBitmap();
	}
}
