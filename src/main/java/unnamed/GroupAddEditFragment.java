package unnamed;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.ColorPicker;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Add/edit screen (headline card) for a category group: its name and colour.
 */
public class GroupAddEditFragment extends HeadlineAddEditFragment
        implements RequestListener2<Cursor>, ColorPickerDialog.ColorPickerListener {

    private static final String SCREEN_NAME = "AddEditGroup";

    /**
     * -1 means a new group that is not stored yet.
     */
    private long groupId;
    private boolean readOnly;

    private View rootView;
    private EditText nameEdit;
    private ColorPicker colorPicker;
    private View closeButton;
    private View saveButton;

    /**
     * groupId -1 creates a group. color is the colour the screen opens with. readOnly shows the
     * group without allowing edits.
     */
    public static GroupAddEditFragment newInstance(long groupId, BaseAddEditFragment.RevealParams revealParams, int color, boolean readOnly) {
        GroupAddEditFragment fragment = new GroupAddEditFragment();
        Bundle args = new Bundle();
        args.putLong(BaseColumns._ID, groupId);
        args.putParcelable("REVEAL_PARAMS", revealParams);
        args.putInt("INIT_COLOR", color);
        args.putBoolean("READ_ONLY", readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        groupId = getArguments().getLong(BaseColumns._ID);
        readOnly = getArguments().getBoolean("READ_ONLY");
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Title: create for a new group, edit when editable, plain view when read only.
        boolean newGroup = groupId == -1;
        setTitle(newGroup ? R.string.create_group : !readOnly ? R.string.edit_group : R.string.group);
        rootView = inflater.inflate(R.layout.fr_group_add_edit, parent, false);
        nameEdit = (EditText) rootView.findViewById(R.id.et_name);
        colorPicker = (ColorPicker) rootView.findViewById(R.id.tw_color);
        closeButton = rootView.findViewById(R.id.btn_close);
        saveButton = rootView.findViewById(R.id.btn_save);

        colorPicker.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        if (readOnly) {
            // Read only disables the whole card, then turns close back on so the screen can still
            // be left.
            DimensionUtils.disableChildren((ViewGroup) rootView.findViewById(R.id.card_content));
            closeButton.setEnabled(true);
        }

        int initColor = getArguments().getInt("INIT_COLOR");
        if (newGroup) {
            // A new group keeps the colour already chosen, or gets a random palette colour when
            // there is none (0).
            int color = currentColor == 0 ? RandomColorPicker.randomPaletteColor(getContext()) : currentColor;
            colorPicker.setColor(color);
            // Both the opening colour and the chosen one go to the header.
            applyHeaderColor(initColor, color, false);
        } else {
            // An existing group shows the opening colour until the stored row arrives.
            colorPicker.setColor(initColor);
            setHeaderColor(initColor, false);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only existing groups are loaded, and only on first launch, so a recreated screen does
        // not load the row again.
        if (groupId != -1 && firstLaunch)
            spiceManager.execute(new QueryTask(getItemUri(), null, null, null, null), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(SCREEN_NAME);
    }

    @Override
    public void onDestroyView() {
        // The listeners are removed so the destroyed views no longer point at this fragment.
        colorPicker.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        saveButton.setOnClickListener(null);
        super.onDestroyView();
    }

    @Override
    protected void animateReveal(View headlineView) {
        super.animateReveal(headlineView);
        int bottom = headlineView.findViewById(R.id.headlineTitle).getBottom();
        // Moves the content up to 24dp below the bottom of the headline title.
        rootView.setPadding(rootView.getPaddingLeft(), bottom - DimensionUtils.dpToPx(24),
                rootView.getPaddingRight(), rootView.getPaddingBottom());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                saveGroup();
                break;
            case R.id.btn_close:
                getActivity().onBackPressed();
                break;
            case R.id.tw_color:
                ColorPickerDialog.show(this, colorPicker.getColor());
                break;
        }
    }

    private void saveGroup() {
        nameEdit.setError(null);
        // The name is stored trimmed; a blank or whitespace-only name is rejected.
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameEdit.setError(getString(R.string.empty_field_error));
            nameEdit.requestFocus();
            DimensionUtils.playShakeAnimation(nameEdit);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("color", colorPicker.getColor());

        if (groupId == -1) {
            InsertTask insertTask = new InsertTask(CategoryGroupColumns.CONTENT_URI, values, null);
            Fragment target = getTargetFragment();
            // A ResultCallback target receives the insert task without it being run here;
            // otherwise it runs with no listener.
            if (target instanceof ResultCallback) {
                ((ResultCallback) target).onResult(insertTask);
            } else {
                spiceManager.execute(insertTask, null);
            }
        } else {
            // Updates the single row addressed by this group's id.
            spiceManager.execute(new ContentTask(getItemUri(), values, null, null), null);
        }
        // The screen closes at once, without waiting for the write to finish.
        leaveScreen();
    }

    @Override
    protected boolean canDelete() {
        // A new group or a read-only one cannot be deleted.
        return !readOnly && groupId != -1;
    }

    @Override
    protected Uri getItemUri() {
        // Only meaningful for an existing group; with -1 the uri matches nothing stored.
        return ContentUris.withAppendedId(CategoryGroupColumns.CONTENT_URI, groupId);
    }

    @Override
    public void onRequestSuccess(Cursor cursor) {
        // An empty result leaves the fields as they are; the cursor is closed either way.
        if (cursor.moveToFirst()) {
            nameEdit.setText(cursor.getString(cursor.getColumnIndex("name")));
            int color = cursor.getInt(cursor.getColumnIndex("color"));
            colorPicker.setColor(color);
            setHeaderColor(color, false);
        }
        cursor.close();
    }

    @Override
    public void onRequestFailure(SpiceException e) {
    }

    @Override
    public void onColorSelected(int color) {
        // Kept in the arguments so a re-created view starts from the picked colour, since the
        // existing-group branch reads INIT_COLOR.
        getArguments().putInt("INIT_COLOR", color);
        colorPicker.setColor(color);
        setHeaderColor(color, true);
    }
}
