/*
 * Fragment that shows rows from a Loader-supplied Cursor in a RecyclerView and handles delete,
 * edit and operations actions on each row. onActivityCreated starts the loader, and handleCursor
 * binds each new cursor to the adapter and toggles the empty view. A delete opens a ConfirmDialog
 * whose arguments carry the row URI and, if asked for, the row position. onConfirmed reads them
 * back and runs DeleteRowsTask. The stored position then makes the next cursor swap animate a
 * single removed row instead of rebinding the whole list.
 */
package unnamed;

import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.octo.android.robospice.persistence.exception.SpiceException;

public abstract class CursorListFragment extends HeadlineListFragment implements LoaderManager.LoaderCallbacks, ConfirmDialog.ConfirmListener {
    protected Uri contentUri;
    protected CursorRecyclerAdapter<? extends RecyclerView.ViewHolder> cursorAdapter;
    private int loaderId;
    private boolean dataLoaded;
    private boolean scrollPending;
    /**
     * Value -1 means no pending removal; onConfirmed sets it and handleCursor consumes it and
     * resets it.
     */
    protected int removedPosition = -1;
    /**
     * Only constraint violations reach the user as a toast; other failures and successes do
     * nothing here.
     */
    private final RequestListener2<Integer> deleteCallback = new RequestListener2<Integer>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (spiceException.getCause() instanceof SQLiteConstraintException) {
                Toast.makeText(getActivity(), spiceException.getCause().getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRequestSuccess(Integer integer) {
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The unchecked cast assumes every loader registered here delivers a Cursor.
        handleCursor(loader, (Cursor) data);
    }

    @Override
    protected final void onInitContent(Bundle savedInstanceState) {
        cursorAdapter = createAdapter();
        recyclerView.setAdapter(cursorAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showLoading();
        // setLoaderId must be called before this point, otherwise the loader id is 0.
        getLoaderManager().initLoader(loaderId, null, this);
    }

    protected void setLoaderId(int loaderId) {
        this.loaderId = loaderId;
    }

    protected void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }

    protected void restartLoader2() {
        showLoading();
        // restartLoader drops the current loader's data and queries again, so the progress bar is
        // shown until handleCursor runs.
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    public final void handleCursor(Loader<Cursor> loader, Cursor data) {
        hideLoading();
        // Set even when the cursor is rejected below, so onContentShown treats the data as loaded.
        dataLoaded = true;
        // A cursor is skipped if the content is not ready, if it is null, or if it is the cursor
        // already bound, as when initLoader delivers again.
        if (isContentReady() && data != null && cursorAdapter.getCursor() != data) {

            // Set when the content was shown before any data arrived; the deferred scroll
            // animation runs now.
            if (scrollPending) {
                scrollToTopOnDraw();
                scrollPending = false;
            }

            onCursorLoaded(data);

            // For example, if row 3 was deleted with usesItemPosition true, removedPosition is 3:
            // row 3 animates out and the cursor is swapped with the notify flag false, then the
            // field returns to -1.
            if (removedPosition == -1) {
                cursorAdapter.swapCursor(data);
                adjustHeadlineOnPreDraw();
            } else {
                cursorAdapter.notifyItemRemoved(removedPosition);
                cursorAdapter.swapCursorNotify(data, false);
                removedPosition = -1;
            }

            if (data.getCount() == 0) {
                showEmptyView();
            } else {
                hideEmptyView();
            }
        }
    }

    private void showLoading() {
        progressBar.show();
    }

    protected void hideLoading() {
        progressBar.hide();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the cursor the reset loader owned.
        cursorAdapter.swapCursor(null);
    }

    @Override
    protected void onContentShown() {
        // When the data has not arrived yet, the entry animation waits for handleCursor.
        scrollPending = !dataLoaded;
        if (dataLoaded) {
            scrollToTopOnDraw();
            // getLoaderManager needs the fragment to be attached; initLoader reuses the existing
            // loader, and a cursor it delivers again is skipped by handleCursor.
            if (isAdded()) {
                getLoaderManager().initLoader(loaderId, null, this);
            }
        }
    }

    private void scrollToTopOnDraw() {
        // A one-shot pre-draw listener, so the items animate in after the next layout.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                animateItemsIn(0);
                return true;
            }
        });
    }

    @Override
    public final void bindActionButtons(BaseViewHolder viewHolder, View itemView) {
        Cursor cursor = cursorAdapter.getCursor();

        int adapterPosition = viewHolder.getAdapterPosition();
        // -1 is RecyclerView's NO_POSITION, for a holder that is not bound to an adapter row.
        if (adapterPosition == -1) return;
        cursor.moveToPosition(adapterPosition);
        boolean isNotCurrentAccount = SyncColumns.SyncTableHelper.isNotCurrentAccount(cursor);

        View deleteButton = itemView.findViewById(R.id.btn_delete);
        // The click listener is cleared as well, so a recycled view does not keep a delete handler
        // for a row of another account.
        if (isNotCurrentAccount) {
            deleteButton.setVisibility(View.GONE);
            deleteButton.setOnClickListener(null);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(viewHolder);
        }

        if (canEdit()) {
            // With backup enabled, rows get an edit button; otherwise they get an operations
            // button.
            if (AppPreferences.isBackupEnabled()) {
                View editButton = itemView.findViewById(R.id.btn_edit);
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(viewHolder);
            } else {
                // visible only if backup disabled
                View operationsButton = itemView.findViewById(R.id.btn_operations);
                operationsButton.setVisibility(View.VISIBLE);
                operationsButton.setOnClickListener(viewHolder);
            }
        }

        onBindItemActions(viewHolder, itemView, isNotCurrentAccount);
    }

    @Override
    public boolean onItemAction(int position, int action) {
        switch (action) {
            case R.id.btn_operations:
                showOperations(position);
                return true;
            case R.id.btn_edit:
                onReveal(position, cursorAdapter.getItemId(position), null, null);
                return true;
            case R.id.btn_delete:
                long itemId = cursorAdapter.getItemId(position);
                // onConfirmed reads back the ITEM_POSITION and ITEM_URI keys put here.
                ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.delete_row_message));
                dialog.getArguments().putLong("ITEM_ID", itemId);
                // Without a stored position, onConfirmed reads -1 and the next cursor is swapped
                // in whole.
                if (usesItemPosition()) {
                    dialog.getArguments().putInt("ITEM_POSITION", position);
                }
                dialog.getArguments().putParcelable(
                        "ITEM_URI",
                        ContentUris.withAppendedId(contentUri, itemId));
                dialog.show(getChildFragmentManager(), ConfirmDialog.TAG);
                return true;
            default:
                return super.onItemAction(position, action);
        }
    }

    private void showOperations(int position) {
        Cursor cursor = cursorAdapter.getCursor();
        cursor.moveToPosition(position);

        FilterView.FilterValues filterValues = new FilterView.FilterValues();
        // The filter is keyed on the row's remoteId column; subclasses add their own values in
        // fillFilterValues.
        EntityId filterId = new EntityId(
                "remoteId",
                cursor.getString(cursor.getColumnIndex("remoteId")));
        fillFilterValues(cursor, filterId, filterValues);

        FragmentNavigator.replaceFragmentSlide(getFragmentManager(),
                OperationsFragment.newFilteredInstance(filterValues), true);
    }

    @Override
    public void onItemLongClick(int pos) {
        // A long click opens operations only when backup is enabled, the case in which the row
        // shows no operations button.
        if (canEdit() && AppPreferences.isBackupEnabled()) {
            showOperations(pos);
        } else {
            super.onItemLongClick(pos);
        }
    }

    protected boolean usesItemPosition() {
        return false;
    }

    @Override
    public void onConfirmed(Bundle arguments) {
        // Set before the delete runs, so the cursor that next reaches handleCursor is treated as
        // the one after the removal.
        removedPosition = arguments.getInt("ITEM_POSITION", -1);
        spiceManager.execute(
                new DeleteRowsTask((Uri) arguments.getParcelable("ITEM_URI"), null, null),
                deleteCallback);
    }

    protected boolean canEdit() {
        return false;
    }

    protected void fillFilterValues(Cursor cursor, EntityId filterId, FilterView.FilterValues filterValues) {
        // to be overriden
    }

    protected void onBindItemActions(BaseViewHolder viewHolder, View itemView, boolean isNotCurrentAccount) {
        // to be overriden
    }

    protected abstract CursorRecyclerAdapter<? extends RecyclerView.ViewHolder> createAdapter();

    public void onCursorLoaded(Cursor cursor) {}
}
