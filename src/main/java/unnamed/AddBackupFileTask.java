/*
 * Copies a file into the receipts directory under a random UUID name, then puts the new file at
 * the front of the file list cached in the app under FileListTask.TAG. It stores the grown array
 * back and returns it. The cache mode is set to null, and each run performs its own copy.
 */
package unnamed;

import com.brarano.finmonitor.FinmonitorApp;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AddBackupFileTask extends ProgressTask<File[]> {

    public static final String TAG = "rq";

    private final String sourcePath;

    @Override
    public File[] loadData() throws IOException {
        return addBackupFile();
    }

    public AddBackupFileTask(String sourcePath) {
        super(File[].class);
        this.sourcePath = sourcePath;
        setCacheMode(null);
    }

    public File[] addBackupFile() throws IOException {
        // A random UUID gives each copy its own name, so adding the same source twice does not
        // overwrite the earlier copy.
        String newPath = ReceiptImageUtils.getReceiptsDir() + File.separator + UUID.randomUUID().toString();
        ReceiptImageUtils.copyFile(sourcePath, newPath);

        File[] files = (File[]) FinmonitorApp.instance.getStoredObject(FileListTask.TAG);
        // The new array is one slot larger than the cached list, or has length 1 when nothing is
        // cached yet; e.g. 3 cached files give a length of 4 with the new file at index 0.
        File[] newFiles = new File[1 + (files != null ? files.length : 0)];

        File[] file = {new File(newPath)};
        System.arraycopy(file, 0, newFiles, 0, 1);
        if (files != null)
            System.arraycopy(files, 0, newFiles, 1, files.length);

        FinmonitorApp.instance.storeObject(newFiles, FileListTask.TAG);

        return newFiles;
    }
}
