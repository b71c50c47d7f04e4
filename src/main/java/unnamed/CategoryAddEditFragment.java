/*
 * A screen for creating, editing or only viewing a category; newInstance packs the id (-1 means
 * create), read-only flag, starting color and icon into the arguments. For an existing category on
 * first launch, the row is queried, bound into the form by bindCategory, and only then are groups
 * loaded; otherwise groups load at once. groupId holds the group to preselect until a group cursor
 * contains it, linking bindCategory, insertListener and applyCursor. Saving validates name and
 * group, then inserts or updates, optionally clearing the default flag on sibling categories of
 * the same type.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.ColorPicker;
import com.brarano.finmonitor.core.ui.chip.ChipView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.facebook.appevents.AppEventsLogger;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoryAddEditFragment extends HeadlineAddEditFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener, RequestListener2<Cursor>, ResultCallback,
        ValueListener, ColorPickerDialog.ColorPickerListener, IconPickerDialog.OnIconSelectedListener,
        EditSmsDialog.InputListener {

    /**
     * Decoded once at class load and passed to EntityUtils.reportError on every onResume.
     */
    @SuppressWarnings("hiding")
    private static final String screenName = StringDecoder.decode("IgsJawcFGzYFEgwJDgIJ");

    private boolean             readOnly;

    /**
     * Group waiting to be selected in the spinner, keyed by remoteId when it comes from the loaded
     * category or by _id when it comes from a newly inserted group; selectGroup clears it once a
     * position is found.
     */
    EntityId groupId;

    /**
     * Category row id taken from the arguments; -1 means a new category is being created, which
     * also drives the title, the delete option and the save path.
     */
    private long                categoryId;

    private View contentView2;
    /**
     * Default flag as stored in the database, not the checkbox state. saveCategory compares
     * against it to decide whether other categories must lose their default flag.
     */
    private boolean             useAsDefault;
    private Spinner             groupSpinner;
    private EditText            nameField;
    private Spinner             typeSpinner;
    private CheckBox            useAsDefaultBox;
    private CheckBox            archiveBox;
    private ColorPicker         colorPicker;
    private View                addGroupButton;
    private View                closeButton;
    private View                saveButton;
    private AliasSpinnerAdapter groupAdapter;

    private ChipView            smsIdsView;

    /**
     * Receives results of inserts run through onResult and treats the new row id as a group to
     * preselect.
     */
    private final RequestListener2<InsertResult> insertListener = new RequestListener2<InsertResult>() {

        @Override
        public void onRequestSuccess( InsertResult result ) {
            // The insert result carries the local row id, so the lookup key is _id here, unlike
            // bindCategory, which keys by remoteId.
            groupId = new EntityId( BaseColumns._ID, result.id );
            selectGroup( groupAdapter.getCursor() ); // the groups may have been reloaded before this result came
        }

        @SuppressWarnings("unused")
        @Override
        public void onRequestFailure( SpiceException ex ) {

        }
    };

    /**
     * HIDE_LOGO is true only when id is -1, so only the create screen gets it.
     */
    public static CategoryAddEditFragment newInstance(long id,
                                                      BaseAddEditFragment.RevealParams revealParams,
                                                      int initColor,
                                                      int iconId,
                                                      boolean readOnly,
                                                      boolean isTutorial) {
        CategoryAddEditFragment frag = new CategoryAddEditFragment();
        Bundle args = new Bundle();
        args.putLong( BaseColumns._ID, id );
        args.putParcelable( "REVEAL_PARAMS", revealParams );
        args.putInt( "INIT_COLOR", initColor );
        args.putInt( "CATEGORY_ICON", iconId );
        args.putBoolean("READ_ONLY", readOnly);
        args.putBoolean("HIDE_LOGO", id==-1);
        args.putBoolean("IS_TUTORIAL", isTutorial);
        frag.setArguments( args );
        return frag;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // Keeps the stored flag across recreation so that the check in saveCategory still reflects
        // what is in the database.
        outState.putBoolean("mUseAsDefaultOriginal", useAsDefault);
        super.onSaveInstanceState( outState );
    }

    @Override
    public void onAttach( Context activity ) {
        super.onAttach( activity );
        // Read in onAttach, which runs before the fragment's view is created, so createContent can
        // rely on both fields.
        categoryId = getArguments().getLong( BaseColumns._ID );
        readOnly = getArguments().getBoolean("READ_ONLY");
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean create = categoryId == -1;
        // An id of -1 picks the create title; otherwise readOnly chooses between the view and edit
        // titles.
        setTitle( create ? R.string.create_category :
                (readOnly ? R.string.category : R.string.edit_category));
        int resId = R.layout.fr_category_add_edit;

        contentView2 = inflater.inflate( resId, container, false );
        groupSpinner = (Spinner) contentView2.findViewById( R.id.sp_group );
        nameField = (EditText) contentView2.findViewById( R.id.et_name );
        typeSpinner = (Spinner) contentView2.findViewById( R.id.sp_type );
        // A caller-supplied FIXED_TYPE preselects that type position and locks the spinner.
        if (getArguments() != null && getArguments().containsKey( "FIXED_TYPE" )) {
            typeSpinner.setSelection( getArguments().getInt( "FIXED_TYPE" ) );
            typeSpinner.setEnabled( false );
        }
        smsIdsView = (ChipView) contentView2.findViewById( R.id.cv_sms_ids );
        useAsDefaultBox = (CheckBox) contentView2.findViewById( R.id.cb_use_as_default );
        archiveBox = (CheckBox) contentView2.findViewById( R.id.cb_archive );
        // Registered after any fixed selection is applied; onItemSelected controls the default
        // checkbox whenever the type changes.
        typeSpinner.setOnItemSelectedListener( this );
        if (getArguments().getBoolean("IS_TUTORIAL")) {
            archiveBox.setVisibility( View.GONE );
        } else {
            archiveBox.setVisibility( View.VISIBLE );
        }
        colorPicker = (ColorPicker) contentView2.findViewById( R.id.tw_color );
        colorPicker.setOnClickListener( this );
        groupAdapter = new AliasSpinnerAdapter( getActivity() );
        groupSpinner.setAdapter( groupAdapter );
        addGroupButton = contentView2.findViewById( R.id.btn_add_group );
        addGroupButton.setOnClickListener( this );
        if (revealViewId == R.id.btn_add_group) {
            animateViewIn(addGroupButton);
        }
        closeButton = contentView2.findViewById( R.id.btn_close );
        closeButton.setOnClickListener( this );
        saveButton = contentView2.findViewById( R.id.btn_save );
        saveButton.setOnClickListener( this );
        // Read-only mode passes the card to disableChildren and then re-enables close so the user
        // can still leave. The logo, SMS-id and chip listeners are attached only when editable.
        if (readOnly) {
            DimensionUtils.disableChildren((ViewGroup) contentView2.findViewById(R.id.card_content));
            closeButton.setEnabled(true);
        } else {
            setLogoClickListener(this);
            contentView2.findViewById( R.id.tv_sms_id_create ).setOnClickListener( this );
            smsIdsView.setOnChipClickListener( this );
        }

        int initColor = getArguments().getInt( "INIT_COLOR" );

        // A new category starts from currentColor, or from a random palette color when that is 0,
        // and the header animates from initColor to it. An existing one shows initColor until
        // bindCategory applies the stored color.
        if (create) {
            int color = currentColor == 0 ?
                    RandomColorPicker.randomPaletteColor(getContext()) :
                    currentColor;
            colorPicker.setColor(color);
            applyHeaderColor(initColor, color, false);
        } else {
            colorPicker.setColor( initColor );
            setHeaderColor( initColor, false );
        }

        // The chosen icon lives in the arguments as CATEGORY_ICON; bindCategory and onIconSelected
        // overwrite it there and saveCategory reads it back.
        int iconId = getArguments().getInt( "CATEGORY_ICON" );
        setLogo( CategoryIcons.getIconRes( iconId ), false );
        return contentView2;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        if (savedInstanceState != null) {
            useAsDefault = savedInstanceState.getBoolean("mUseAsDefaultOriginal");
        }

        // Only the first launch of an existing category queries its row. The result reaches
        // onRequestSuccess, which binds it and then loads groups, so groupId is set before the
        // group cursor arrives.
        if (categoryId != -1 && firstLaunch) {
            spiceManager.execute(new QueryTask(getItemUri(), null, null, null, null), this);
        } else {
            loadGroups();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError( screenName );
    }

    @Override
    public void onDestroyView() {
        colorPicker.setOnClickListener( null );
        addGroupButton.setOnClickListener( null );
        closeButton.setOnClickListener( null );
        saveButton.setOnClickListener( null );
        typeSpinner.setOnItemSelectedListener( null );
        smsIdsView.setOnChipClickListener( null );
        contentView2.findViewById( R.id.tv_sms_id_create ).setOnClickListener( null );
        super.onDestroyView();
    }

    private void loadGroups() {
        // initLoader reuses a loader already registered under this id, so repeated calls deliver
        // its existing cursor rather than starting a new query.
        getLoaderManager().initLoader( 10004, null, this );
    }

    @Override
    protected void animateReveal( View revealView ) {
        super.animateReveal( revealView );
        // The content's top padding is set 24dp above the bottom of the header title. For example,
        // a title bottom of 300px at 2x density gives 300 - 48 = 252px.
        int headerBottom = revealView.findViewById(R.id.headlineTitle).getBottom();
        contentView2.setPadding(
                contentView2.getPaddingLeft(),
                headerBottom - DimensionUtils.dpToPx(24),
                contentView2.getPaddingRight(),
                contentView2.getPaddingBottom());

    }

    public void bindCategory( Cursor cursor ) {
        if (cursor.moveToFirst()) {
            // The flag counts as set only when the stored value is exactly 1.
            useAsDefault = cursor.getInt( cursor.getColumnIndex( "useDefault" ) ) == 1;

            // A groupId already set, such as one from insertListener, is not overwritten by the
            // stored group.
            if(groupId == null) {
                groupId = new EntityId("remoteId",
                        cursor.getString(cursor.getColumnIndex("groupId")));
            }

            nameField.setText( cursor.getString( cursor.getColumnIndex( "name" ) ) );
            typeSpinner.setSelection( cursor.getInt( cursor.getColumnIndex( "type" ) ) );
            useAsDefaultBox.setChecked( useAsDefault );
            archiveBox.setChecked( cursor.getInt( cursor.getColumnIndex( "archive" ) ) == 1 );
            int color = cursor.getInt( cursor.getColumnIndex( "color" ) );
            colorPicker.setColor(color);
            setHeaderColor(color, false);

            int iconId = cursor.getInt( cursor.getColumnIndex( "icon" ) );
            // The stored icon is copied into the arguments so that saveCategory keeps it unless
            // the user picks another.
            getArguments().putInt( "CATEGORY_ICON", iconId );
            setLogo( CategoryIcons.getIconRes( iconId ), false );

            String smsIds = cursor.getString( cursor.getColumnIndex( "smsIds" ) );
            // smsIds holds a JSON array of strings, and each entry becomes a chip. Malformed JSON
            // is only logged, and chips added before the bad entry stay.
            if (!TextUtils.isEmpty( smsIds )) {

                try {
                    JSONArray array = new JSONArray( smsIds );
                    for (int i = 0; i < array.length(); i++) {
                        smsIdsView.addChip( new StringWrapper( array.getString( i ) ) );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The cursor is closed even when it had no row; groups then load so that selectGroup can
        // apply groupId.
        cursor.close();

        loadGroups();
    }

    @Override
    public void onClick( View v ) {
        switch (v.getId()) {
            case R.id.btn_close:
                getActivity().onBackPressed();
                break;

            case R.id.btn_save:
                saveCategory();
                break;

            case R.id.btn_add_group:
                revealFromView( -1, v, -1, null );
                break;
            case R.id.tw_color:
                ColorPickerDialog.show( this, colorPicker.getColor() );
                break;

            // This listener is only attached to the headline logo when the screen is editable.
            case R.id.iv_headline_logo: {
                IconPickerDialog.show( this );
                break;
            }

            case R.id.tv_sms_id_create: {
                EditSmsDialog.show( this, "ACTION_ADD_SMS_ID", "" );

                break;
            }

        }
    }

    @Override
    protected void onReveal(int contentLayoutId,
                            long targetId,
                            BaseAddEditFragment.RevealParams revealParams,
                            Bundle initData) {
        // Shrinks the start radius by 10dp. The group screen gets a dark green color and this
        // fragment as its target, which is the kind of ResultCallback target that saveCategory's
        // own insert path hands work to.
        revealParams.startRadius = revealParams.startRadius - DimensionUtils.dpToPx(10);

        GroupAddEditFragment frag = GroupAddEditFragment.newInstance(
                targetId, revealParams, ContextCompat.getColor(getContext(), R.color.green_dark), false);
        frag.setTargetFragment(this, 0);
        frag.showIn( getFragmentManager() );
    }

    /**
     * Validation stops at the first problem: an empty trimmed name, then no selected group. Each
     * case focuses and shakes the offending field and saves nothing.
     */
    private void saveCategory() {
        nameField.setError( null );
        String name = nameField.getText().toString().trim();
        if (TextUtils.isEmpty( name )) {
            nameField.setError( getString( R.string.empty_field_error ) );
            nameField.requestFocus();
            DimensionUtils.playShakeAnimation( nameField );

            return;
        }
        int groupPosition = groupSpinner.getSelectedItemPosition();
        if (groupPosition == -1) {
            Toast.makeText( getActivity(), R.string.empty_group_message, Toast.LENGTH_SHORT ).show();
            groupSpinner.requestFocus();
            DimensionUtils.playShakeAnimation( groupSpinner );
            return;
        }
        // The category stores its group by the remoteId column read from the spinner's cursor at
        // the selected position.
        Cursor groupCursor = groupAdapter.getCursor();
        groupCursor.moveToPosition( groupPosition );
        String groupId = groupCursor.getString( groupCursor.getColumnIndex( "remoteId" ) );
        ArrayList<ContentProviderOperation> additionalOperations = new ArrayList<>();
        // The type is the spinner position itself, matching how bindCategory selects by the stored
        // type.
        int type = typeSpinner.getSelectedItemPosition();

        int archive = archiveBox.isChecked() ? 1 : 0;

        // An archived category is never saved as default, whatever the checkbox shows.
        int useDefault = (useAsDefaultBox.isChecked() && archive == 0) ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put( "name", name );
        values.put( "groupId", groupId );
        values.put( "type", type );
        values.put( "useDefault", useDefault );
        values.put( "color", colorPicker.getColor() );
        values.put( "icon", getArguments().getInt( "CATEGORY_ICON" ) );
        values.put( "archive", archive );
        // Chips pass through a HashSet, so the JSON order follows the set's iteration rather than
        // the chip order. With no chips, the column is set to null instead of an empty array.
        HashSet<StringWrapper> ids = new HashSet<>( smsIdsView.getChipList() );
        if (ids.isEmpty()) {
            values.putNull( "smsIds" );
        } else {
            JSONArray array = new JSONArray();
            for (StringWrapper id : ids) {
                array.put( id.getValue() );
            }
            values.put( "smsIds", array.toString() );
        }

        // Sibling categories lose their default flag only when this one newly becomes default: on
        // create, or on edit when it was not stored as default. Editing a category already stored
        // as default adds no extra update.
        if (useDefault != 0 && (categoryId == -1 || !useAsDefault)) {
            // Excludes this category's own _id; on create categoryId is -1, so the id condition
            // skips no row.
            String where = "_id<>? AND owner=? AND type=? AND deleted IS NULL";
            String[] whereArgs = {
                    String.valueOf( categoryId ),
                    "currentAccount",
                    String.valueOf( type )
            };
            ContentProviderOperation op = ContentProviderOperation
                    .newUpdate( CategoryColumns.CONTENT_URI )
                    .withValue( "useDefault", 0 )
                    .withSelection( where, whereArgs ).build();
            additionalOperations.add( op );
        }

        if (categoryId == -1) {
            AppEventsLogger.newLogger(getContext()).logEvent("newCategory");
            InsertOperation op = new InsertOperation( CategoryColumns.CONTENT_URI,
                    values, getArguments(), additionalOperations );
            // A target implementing ResultCallback receives the insert to run itself. One example
            // is this fragment's own onResult, which runs it with insertListener; otherwise it
            // runs here with no listener.
            Fragment target = getTargetFragment();
            if (target != null && target instanceof ResultCallback) {
                ((ResultCallback) target).onResult( op );
            } else {
                spiceManager.execute( op, null );
            }
        } else {
            UpdateOperation op = new UpdateOperation( getItemUri(), values, null, null, additionalOperations);
            spiceManager.execute( op, null );
        }
        // Leaves right after handing the work to spiceManager or the target, without waiting for a
        // result.
        leaveScreen();

    }

    @Override
    public void onItemSelected( AdapterView<?> arg0, View view, int position, long id ) {
        // Type position 2 cannot be default, so the box is unchecked and disabled. Any other type
        // re-enables it unless the screen is read-only.
        if (position == 2) {
            useAsDefaultBox.setChecked( false );
            useAsDefaultBox.setEnabled( false );
        } else {
            useAsDefaultBox.setEnabled(!readOnly);
        }
    }

    @Override
    public void onNothingSelected( AdapterView<?> arg0 ) {

    }

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args ) {
        // Loads every category group with no selection or sort order.
        return new CursorLoader( getActivity(), CategoryGroupColumns.CONTENT_URI,
                null, null, null , null );
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor ) {
        applyCursor( loader, cursor );
    }

    public void applyCursor( Loader<Cursor> loader , Cursor cursor ) {
        // Skips null and the cursor already shown, so a repeated delivery neither swaps nor
        // reselects.
        if (cursor == null || groupAdapter.getCursor() == cursor) {
            return;
        }
        groupAdapter.swapCursor( cursor );
        // The spinner is usable only when the screen is editable and at least one group exists.
        groupSpinner.setEnabled(!readOnly && cursor.moveToFirst());
        selectGroup( cursor );
    }

    private void selectGroup( Cursor cursor ) {
        if (groupId != null) {
            // When the group is not in this cursor, groupId stays set, so a later load or insert
            // result can try again.
            int position = EntityUtils.findPosition( cursor, groupId );
            if (position != -1) {
                groupSpinner.setSelection( position );
                groupId = null;
            }
        }
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader ) {
        // Detaches the adapter from the cursor the loader is about to release.
        groupAdapter.swapCursor( null );
    }

    @Override
    public void onColorSelected( int color ) {
        // Storing the pick in INIT_COLOR lets a rebuilt view of an existing category start from
        // it, since createContent reads that argument in edit mode.
        getArguments().putInt( "INIT_COLOR", color );
        colorPicker.setColor( color );
        setHeaderColor( color, true );
    }

    @Override
    public void onIconSelected(int id) {
        // The new icon is saved into the arguments, which is where saveCategory reads it from.
        getArguments().putInt( "CATEGORY_ICON", id );
        setLogo( CategoryIcons.getIconRes( id ), true );
    }

    @Override
    public void onRequestFailure( SpiceException ex ) {

    }

    @Override
    public void onRequestSuccess( Cursor cursor ) {
        bindCategory( cursor );
    }

    @Override
    public void onResult( InsertTask operation ) {
        // Runs an insert handed over by a child screen; insertListener then preselects the new row
        // as the group.
        spiceManager.execute( operation, insertListener );
    }

    @Override
    protected boolean canDelete() {
        // Deleting is offered only for an existing category in editable mode.
        return !readOnly && categoryId!=-1;
    }

    @Override
    protected Uri getItemUri() {
        return ContentUris.withAppendedId( CategoryColumns.CONTENT_URI, categoryId );
    }

    @Override
    public void onValueChanged( StringWrapper value ) {
        // Tapping a chip opens the SMS-id dialog in edit mode, prefilled with the chip's text.
        EditSmsDialog.show( this, "ACTION_EDIT_SMS_ID", value.getValue() );
    }

    @Override
    public void onValueEntered( String value1, String stringValue, String value2) {
        // The first argument is the action string given to EditSmsDialog.show. Adding creates a
        // chip; editing passes value2 and the new text to editChip; any other action is ignored.
        switch (value1) {
            case "ACTION_ADD_SMS_ID": {
                smsIdsView.addChip( new StringWrapper( stringValue ) );
                break;
            }
            case "ACTION_EDIT_SMS_ID": {
                smsIdsView.editChip( value2, stringValue );
                break;
            }
        }
    }
}
