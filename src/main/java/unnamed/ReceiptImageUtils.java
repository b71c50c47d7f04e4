package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.brarano.finmonitor.FinmonitorApp;

import java.io.File;
import java.util.UUID;

/**
 * Where receipt images live: edited ones in the cache, saved ones in the app's receipts folder.
 */
public class ReceiptImageUtils {

    public static String getReceiptsDir() {
        File dir = new File(FinmonitorApp.instance.getFilesDir(), "receipts");
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getCachePath(Context context) {
        File dir = new File(context.getCacheDir(), "receipts");
        dir.mkdirs();
        return dir.getPath();
    }

    /** Moves the edited receipt named in the values into the receipts folder under a name of its own. */
    public static void saveReceipt(Context context, ContentValues values) {
        String name = values.getAsString("receipt");
        if (TextUtils.isEmpty(name) || new File(getReceiptsDir(), name).exists()) {
            return;
        }
        File edited = new File(getCachePath(context), name + ".jpg");
        if (edited.exists()) {
            String savedName = UUID.randomUUID().toString();
            if (edited.renameTo(new File(getReceiptsDir(), savedName))) {
                values.put("receipt", savedName);
            }
        }
    }
}
