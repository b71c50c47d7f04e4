/*
 * Shows a grid of 40 color swatches and reports the tapped one to the fragment that opened it.
 * show() records the caller as target fragment and adds the dialog. onCreateDialog inflates the
 * grid, registers this class as click listener on every swatch and picks a dialog style by screen.
 * onClick maps the swatch id to a color resource, and selectColor resolves it to an ARGB value,
 * hands it to the target if it implements ColorPickerListener, and closes the dialog.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.brarano.finmonitor.R;

public class ColorPickerDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Fragment-manager tag for the added dialog; being private, only code in this class can look
     * the dialog up by it.
     */
    private static final String TAG = "vs";

    public static void show(Fragment fragment, @ColorInt int color) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        // The target fragment is the only receiver selectColor will notify; request code 0 is not
        // read anywhere in this class.
        dialog.setTargetFragment(fragment, 0);
        Bundle args = new Bundle();
        // The given color is stored under COLOR in the arguments, which stay with the fragment
        // across recreation.
        args.putInt("COLOR", color);
        dialog.setArguments(args);
        // getFragmentManager() returns null while the fragment is detached, and
        // showAllowingStateLoss then shows nothing.
        dialog.showAllowingStateLoss(fragment.getFragmentManager(), TAG);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No parent exists before the dialog is built, so the layout is inflated with a null root
        // and its root layout params are dropped; the lint annotation above silences the warning
        // about that.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_colors, null, false);

        // First row, ten light swatches; each of the 40 registrations below needs a matching case
        // in onClick, or its tap does nothing and leaves the dialog open.
        view.findViewById(R.id.iv_red_light).setOnClickListener(this);
        view.findViewById(R.id.iv_pink_light).setOnClickListener(this);
        view.findViewById(R.id.iv_purple_light).setOnClickListener(this);
        view.findViewById(R.id.iv_deep_purple_light).setOnClickListener(this);
        view.findViewById(R.id.iv_indigo_light).setOnClickListener(this);
        view.findViewById(R.id.iv_green_light_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_orange_light).setOnClickListener(this);
        view.findViewById(R.id.iv_deep_orange_light).setOnClickListener(this);
        view.findViewById(R.id.iv_brown_light).setOnClickListener(this);
        view.findViewById(R.id.iv_blue_gray_light).setOnClickListener(this);

        // Second row, fifteen base shades.
        view.findViewById(R.id.iv_red).setOnClickListener(this);
        view.findViewById(R.id.iv_pink).setOnClickListener(this);
        view.findViewById(R.id.iv_purple).setOnClickListener(this);
        view.findViewById(R.id.iv_deep_purple).setOnClickListener(this);
        view.findViewById(R.id.iv_indigo).setOnClickListener(this);
        view.findViewById(R.id.iv_blue).setOnClickListener(this);
        view.findViewById(R.id.iv_light_blue).setOnClickListener(this);
        view.findViewById(R.id.iv_cyan).setOnClickListener(this);
        view.findViewById(R.id.iv_teal).setOnClickListener(this);
        view.findViewById(R.id.iv_green).setOnClickListener(this);
        view.findViewById(R.id.iv_green_light).setOnClickListener(this);
        view.findViewById(R.id.iv_orange).setOnClickListener(this);
        view.findViewById(R.id.iv_deep_orange).setOnClickListener(this);
        view.findViewById(R.id.iv_brown).setOnClickListener(this);
        view.findViewById(R.id.iv_blue_gray).setOnClickListener(this);

        // Third row, fifteen dark shades.
        view.findViewById(R.id.iv_red_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_pink_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_purple_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_deep_purple_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_indigo_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_blue_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_light_blue_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_cyan_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_teal_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_green_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_green_light_light).setOnClickListener(this);
        view.findViewById(R.id.iv_orange_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_deep_orange_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_brown_dark).setOnClickListener(this);
        view.findViewById(R.id.iv_blue_gray_dark).setOnClickListener(this);

        // R.bool.is_tab is a resource value, so it can differ by configuration qualifier.
        boolean isTabletDisplay = getResources().getBoolean(R.bool.is_tab);
        Dialog dialog;
        // Tablets and portrait phones get the default titled dialog with the grid as its content;
        // landscape phones go to the else branch.
        if (isTabletDisplay || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialog = super.onCreateDialog(savedInstanceState);
            dialog.setTitle(R.string.choose_color);
            dialog.setContentView(view);
        } else {
            // In landscape on a phone the grid goes into an AlertDialog with no title, so no title
            // row takes height from the grid.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(view);
            dialog = builder.create();
            // AlertDialog installs its content only when first shown, so asking for the no-title
            // feature right after create() still comes before content is set, as the window
            // requires.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Switching on R.id values needs them to be compile-time constants, which they are in an
        // application module. Every id registered in onCreateDialog has a case here, and each case
        // passes a color resource id, not a color, to selectColor.
        switch (v.getId()) {
            case R.id.iv_blue:
                selectColor(R.color.blue);
                break;
            case R.id.iv_blue_dark:
                selectColor(R.color.blue_dark);
                break;
            case R.id.iv_blue_gray:
                selectColor(R.color.blue_gray);
                break;
            case R.id.iv_blue_gray_dark:
                selectColor(R.color.blue_gray_dark);
                break;
            case R.id.iv_blue_gray_light:
                selectColor(R.color.blue_gray_light);
                break;
            case R.id.iv_brown:
                selectColor(R.color.brown);
                break;
            case R.id.iv_brown_dark:
                selectColor(R.color.brown_dark);
                break;
            case R.id.iv_brown_light:
                selectColor(R.color.brown_light);
                break;
            case R.id.iv_cyan:
                selectColor(R.color.cyan);
                break;
            case R.id.iv_cyan_dark:
                selectColor(R.color.cyan_dark);
                break;
            case R.id.iv_deep_orange:
                selectColor(R.color.deep_orange);
                break;
            case R.id.iv_deep_orange_dark:
                selectColor(R.color.deep_orange_dark);
                break;
            case R.id.iv_deep_orange_light:
                selectColor(R.color.deep_orange_light);
                break;
            case R.id.iv_deep_purple:
                selectColor(R.color.deep_purple);
                break;
            case R.id.iv_deep_purple_dark:
                selectColor(R.color.deep_purple_dark);
                break;
            case R.id.iv_deep_purple_light:
                selectColor(R.color.deep_purple_light);
                break;
            case R.id.iv_green:
                selectColor(R.color.green);
                break;
            case R.id.iv_green_dark:
                selectColor(R.color.green_dark);
                break;
            case R.id.iv_green_light:
                selectColor(R.color.green_light);
                break;
            case R.id.iv_green_light_dark:
                selectColor(R.color.green_light_dark);
                break;
            case R.id.iv_green_light_light:
                selectColor(R.color.green_light_light);
                break;
            case R.id.iv_indigo:
                selectColor(R.color.indigo);
                break;
            case R.id.iv_indigo_dark:
                selectColor(R.color.indigo_dark);
                break;
            case R.id.iv_indigo_light:
                selectColor(R.color.indigo_light);
                break;
            // The id and the color resource name word this shade in opposite order: iv_light_blue
            // pairs with blue_light, and iv_light_blue_dark with blue_light_dark.
            case R.id.iv_light_blue:
                selectColor(R.color.blue_light);
                break;
            case R.id.iv_light_blue_dark:
                selectColor(R.color.blue_light_dark);
                break;
            case R.id.iv_orange:
                selectColor(R.color.orange);
                break;
            case R.id.iv_orange_dark:
                selectColor(R.color.orange_dark);
                break;
            case R.id.iv_orange_light:
                selectColor(R.color.orange_light);
                break;
            case R.id.iv_pink:
                selectColor(R.color.pink);
                break;
            case R.id.iv_pink_dark:
                selectColor(R.color.pink_dark);
                break;
            case R.id.iv_pink_light:
                selectColor(R.color.pink_light);
                break;
            case R.id.iv_purple:
                selectColor(R.color.purple);
                break;
            case R.id.iv_purple_dark:
                selectColor(R.color.purple_dark);
                break;
            case R.id.iv_purple_light:
                selectColor(R.color.purple_light);
                break;
            case R.id.iv_red:
                selectColor(R.color.red);
                break;
            case R.id.iv_red_dark:
                selectColor(R.color.red_dark);
                break;
            case R.id.iv_red_light:
                selectColor(R.color.red_light);
                break;
            case R.id.iv_teal:
                selectColor(R.color.teal);
                break;
            case R.id.iv_teal_dark:
                selectColor(R.color.teal_dark);
                break;
        }
    }

    /**
     * Takes a color resource id; the dialog is dismissed whether or not a listener receives the
     * result.
     */
    private void selectColor(@ColorRes int color) {
        // A target that does not implement ColorPickerListener, or no target at all, gets nothing.
        if (getTargetFragment() != null && getTargetFragment() instanceof ColorPickerListener) {
            // ContextCompat.getColor turns the resource id into the packed ARGB int the listener
            // expects, so R.color.red arrives as that resource's actual color value.
            @ColorInt int targetColor = ContextCompat.getColor(getContext(), color);
            ((ColorPickerListener) getTargetFragment()).onColorSelected(targetColor);
        }

        dismiss();
    }

    /**
     * Implemented by the fragment passed to show(); onColorSelected receives a resolved ARGB
     * color, never a resource id.
     */
    public interface ColorPickerListener {
        void onColorSelected(@ColorInt int color);
    }
}
