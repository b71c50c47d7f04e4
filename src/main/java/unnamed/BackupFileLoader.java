/*
 * Builds a fixed backup file path under external storage and returns it. Throws
 * FileNotFoundException when no file exists there, so a caller only ever receives the path of an
 * existing file.
 */
package unnamed;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;

public class BackupFileLoader extends ProgressTask<String> {

    @Override
    public String loadData() throws FileNotFoundException {
        return getBackupPath();
    }

    public BackupFileLoader() {
        super(String.class);
        setCacheMode(null);
    }

    public String getBackupPath() throws FileNotFoundException {
        String path = Environment.getExternalStorageDirectory().getPath()
                + "/ExpManager/backup/ExpManager.backup";

        if (!new File(path).exists())
            throw new FileNotFoundException();

        return path;
    }
}
