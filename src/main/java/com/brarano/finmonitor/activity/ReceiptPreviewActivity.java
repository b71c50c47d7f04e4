package com.brarano.finmonitor.activity;

import android.app.Activity;
import android.os.Bundle;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.base.BaseActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * Shows the receipt picture at RECEIPT_IMAGE_PATH full screen, to be zoomed and moved about.
 */
public class ReceiptPreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt_preview);
        PhotoView photoView = findViewById(R.id.pv_receipt);
        // The picture zooms up to 4 times its fitted size.
        photoView.setMaximumScale(4f);
        // No caches: the file is decoded anew each time, so a picture rewritten under the same
        // path is never shown stale. dontAnimate gives PhotoView the final drawable, not a
        // cross-fade.
        Glide.with((Activity) this)
                .load(getIntent().getStringExtra("RECEIPT_IMAGE_PATH"))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .into(photoView);
    }
}
