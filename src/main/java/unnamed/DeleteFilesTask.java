/*
 * Deletes the given files from disk, keeps the file list cached under FileListTask.TAG in step,
 * and returns the updated list.
 */
package unnamed;

import com.brarano.finmonitor.FinmonitorApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeleteFilesTask extends ProgressTask<File[]> {

    public static final String TAG = "rs";

    private final ArrayList<File> files;

    @Override
    public File[] loadData() {
        return deleteFiles();
    }

    public DeleteFilesTask(ArrayList<File> files) {
        super(File[].class);
        this.files = files;
        setCacheMode(null);
    }

    public File[] deleteFiles() {
        for (File file : files) {
            file.delete();
        }

        File[] currentFiles = (File[]) FinmonitorApp.instance.getStoredObject(FileListTask.TAG);
        File[] newCachedFiles;

        // With a cached list, the deleted files are taken out of it by File equality, which
        // compares paths, without listing the directory again. With no cached list, the list is
        // rebuilt from a fresh listing.
        if (currentFiles != null) {
            List<File> filesList = new ArrayList<File>(Arrays.asList(currentFiles));
            filesList.removeAll(files);
            newCachedFiles = filesList.toArray(new File[filesList.size()]);
        } else
            newCachedFiles = new FileListTask().listFiles2();

        FinmonitorApp.instance.storeObject(newCachedFiles, FileListTask.TAG);

        return newCachedFiles;
    }
}
