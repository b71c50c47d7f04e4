package com.brarano.finmonitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.base.BaseActivity;
import com.brarano.finmonitor.core.network.ApiService;
import com.bumptech.glide.Glide;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.File;
import java.util.ArrayList;

import unnamed.ConfirmDialog;
import unnamed.CropReceiptFragment;
import unnamed.DeleteFilesTask;
import unnamed.FileListTask;
import unnamed.RequestListener2;
import unnamed.SpiceServiceBinder2;

/**
 * Gets a receipt picture for an operation and returns its path as RECEIPT_IMAGE_PATH. "ACTION_CROP": the photo at
 * RECEIPT_IMAGE_PATH is cropped and cleaned up (CropReceiptFragment, then ReceiptEditFragment); "ACTION_PICK": one of
 * the stored receipts is chosen, or deleted with a long press.
 */
public class AddReceiptActivity extends BaseActivity implements RequestListener2<File[]>, ConfirmDialog.ConfirmListener {
    /**
     * Started only in pick mode (onStart) and stopped in onStop.
     */
    private final SpiceServiceBinder2 spiceManager = new SpiceServiceBinder2(ApiService.class);
    private ReceiptsAdapter receiptsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_receipt);
        // Only pick mode creates the adapter. In crop mode receiptsAdapter stays null, which
        // onStart tests.
        if ("ACTION_PICK".equals(getIntent().getAction())) {
            GridView grid = findViewById(R.id.receipts_grid);
            grid.setVisibility(View.VISIBLE);
            grid.setEmptyView(findViewById(R.id.tv_empty_message));
            receiptsAdapter = new ReceiptsAdapter();
            grid.setAdapter(receiptsAdapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent result = new Intent();
                    result.putExtra("RECEIPT_IMAGE_PATH", receiptsAdapter.getItem(position).getPath());
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
            grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.delete_row_message));
                    // These arguments come back in onConfirmed. File is Serializable, so it also
                    // survives recreation of the dialog.
                    dialog.getArguments().putBoolean("SKIP_CHECK_DATABASE", true);
                    dialog.getArguments().putSerializable("RECEIPT_FILE", receiptsAdapter.getItem(position));
                    dialog.show(getSupportFragmentManager(), ConfirmDialog.TAG);
                    return true;
                }
            });
        } else if (savedInstanceState == null) {
            String imagePath = getIntent().getStringExtra("RECEIPT_IMAGE_PATH");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CropReceiptFragment.newInstance(imagePath))
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (receiptsAdapter != null) {
            // The binder must be started before any request is executed.
            spiceManager.start(this);
            // the stored list is kept up to date by the tasks that add and delete receipts
            spiceManager.execute(new FileListTask(), FileListTask.TAG, DurationInMillis.ALWAYS_RETURNED, this);
        }
    }

    @Override
    protected void onStop() {
        // Guard: in crop mode the binder is never started.
        if (spiceManager.isStarted()) {
            spiceManager.stop();
        }
        super.onStop();
    }

    /** A stored receipt's deletion, confirmed: the task deletes its file and returns the list left. */
    @Override
    public void onConfirmed(Bundle args) {
        ArrayList<File> files = new ArrayList<>();
        files.add((File) args.getSerializable("RECEIPT_FILE"));
        // There is no cache key. The list the task returns goes straight to onRequestSuccess and
        // replaces the grid's.
        spiceManager.execute(new DeleteFilesTask(files), this);
    }

    @Override
    public void onRequestSuccess(File[] files) {
        // Requests run only in pick mode, so the adapter is not null here.
        receiptsAdapter.setFiles(files);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // A failed listing shows the empty message instead of the old list.
        receiptsAdapter.setFiles(new File[0]);
    }

    /** The stored receipts, newest first, as thumbnails. */
    private class ReceiptsAdapter extends BaseAdapter {
        /**
         * Empty until the first listing arrives, so the grid starts with its empty view.
         */
        private File[] files = new File[0];

        void setFiles(File[] files) {
            this.files = files;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public File getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, not stable ids, and change when a receipt is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The root of item_receipt must be an ImageView, or this cast fails.
            ImageView view = (ImageView) (convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_receipt, parent, false));
            // Loading into a recycled view cancels its previous load. The cast picks Glide's
            // Activity overload, which ties loads to this activity.
            Glide.with((Activity) AddReceiptActivity.this).load(getItem(position)).centerCrop().into(view);
            return view;
        }
    }
}
