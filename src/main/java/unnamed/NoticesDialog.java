/*
 * Displays an HTML file from the app's assets in a padded, scrolling text view inside a titled
 * dialog. show() passes the asset name through the arguments, onCreateView builds the view tree in
 * code and reads the file, and DialogFragment places that view into the dialog made by
 * onCreateDialog.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brarano.finmonitor.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class NoticesDialog extends BaseDialogFragment {
    private static final String TAG = "vv";

    public static void show(String fileName, FragmentManager fragmentManager) {
        NoticesDialog dialog = new NoticesDialog();
        Bundle arguments = new Bundle();
        arguments.putString("FILE_NAME", fileName);
        dialog.setArguments(arguments);
        dialog.showAllowingStateLoss(fragmentManager, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = getResources().getDimensionPixelSize(R.dimen.main_padding);
        FrameLayout frameLayout = new FrameLayout(getContext());
        FrameLayout frameWithShadow = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 18 dp top margin offsets the shadowed frame from the top of the outer frame.
        params.topMargin = DimensionUtils.dpToPx(18);
        frameLayout.addView(frameWithShadow, params);
        // The shadow is a foreground drawable, so it is drawn over the scrolled text rather than
        // behind it.
        frameWithShadow.setForeground(ContextCompat.getDrawable(getContext(), R.drawable.shadow_top));
        ScrollView scrollView = new ScrollView(getActivity());
        // With clipping off, text scrolls through the padding area, and the outside-inset style
        // puts the scrollbar in that padding instead of over the text.
        scrollView.setClipToPadding(false);
        frameWithShadow.addView(scrollView);
        scrollView.setPadding(padding, padding, padding, padding);
        scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        TextView text = new TextView(getActivity());

        InputStream stream = null;
        try {
            stream = getActivity().getAssets().open(getArguments().getString("FILE_NAME"));
            // The asset is decoded with the platform default charset, then rendered as HTML.
            text.setText(Html.fromHtml(IoUtils.readToString(stream, Charset.defaultCharset())));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(stream);
        }

        scrollView.addView(text);
        return frameLayout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.notices_for_files);
        return dialog;
    }
}
