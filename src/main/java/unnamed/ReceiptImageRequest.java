/*
 * Loads a cached receipt image as a Bitmap. The constructor chooses between a colour file and a
 * black-and-white file in the receipt cache directory. decodeBitmap reads the EXIF orientation
 * from the chosen file and passes it, with the path, to ReceiptImageUtils.decodeOriented.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.brarano.finmonitor.FinmonitorApp;

import java.io.File;
import java.io.IOException;

public class ReceiptImageRequest extends ProgressTask {
    public static final String TAG = CropImageTask.class.getSimpleName();

    public ReceiptImageRequest(boolean blackAndWhite) {
        super(Bitmap.class);
        // colored is the inverse of the flag, so getPath returns bwPath when blackAndWhite is
        // true.
        this.colored = !blackAndWhite;
        String dirPath = ReceiptImageUtils.getCachePath(FinmonitorApp.instance) + File.separator;
        coloredPath = dirPath + "colored.jpg";
        bwPath = dirPath + "bw.jpg";

        // Passes a null cache mode to the base request.
        setCacheMode((CacheMode) null);
    }

    @Override
    public Object loadData() throws IOException {
        return decodeBitmap();
    }

    protected final String coloredPath;
    protected final String bwPath;
    private final boolean colored;

    public Bitmap decodeBitmap() throws IOException {
        String path = getPath();
        ExifInterface exif = new ExifInterface(path);
        // Falls back to ORIENTATION_NORMAL when the file has no orientation tag.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        return ReceiptImageUtils.decodeOriented(path, null, orientation);
    }

    public String getPath() {
        return colored ? coloredPath : bwPath;
    }
}
