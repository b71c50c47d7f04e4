/*
 * Lists the receipts directory, drops hidden entries, and sorts the rest newest first by
 * last-modified time, returning them as an array.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class FileListTask extends ProgressTask<File[]> {
	public static final String TAG = "sc";

	public FileListTask() {
		super(File[].class);
		setCacheMode(null);
	}

	@Override
	public File[] loadData() {
		return listFiles2();
	}

	public File[] listFiles2() {
		final ArrayList<File> files = new ArrayList<>(Arrays.asList(new File(ReceiptImageUtils.getReceiptsDir()).listFiles()));
		for (Iterator<File> iterator = files.iterator(); iterator.hasNext(); ) {
			File file = iterator.next();
			// Entries are dropped if the file system reports them hidden or their name starts with
			// a dot.
			if (file.isHidden() || file.getName().startsWith(".")) {
				iterator.remove();
			}
		}
		Collections.sort(files, BY_MODIFIED);
		return files.toArray(new File[files.size()]);
	}


	// newest files first
	private static final Comparator<File> BY_MODIFIED = new Comparator<File>() {
        @Override
        public int compare(File file, File file2) {
            final long t1 = file.lastModified();
            final long t2 = file2.lastModified();
            // Comparing the values directly avoids the overflow that casting a long difference to
            // int would risk. With t1=200 and t2=100 this returns -1, so the newer file sorts
            // first.
            return (t2 < t1 ? -1 : (t2 == t1 ? 0 : 1));
        }
    };
}
