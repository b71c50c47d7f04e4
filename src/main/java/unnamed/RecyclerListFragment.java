/*
 * List fragment that fills a RecyclerView from a single network request, sent each time the
 * service binder connects. The progress bar shows from the moment the request is sent until
 * success or failure. While the content is not yet shown, both the list and the empty view stay
 * hidden. onContentShown makes the list visible, animates its items in and shows the empty view
 * when there are no items. Subclasses supply the adapter, the request and its cache key.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import com.brarano.finmonitor.R;
import com.octo.android.robospice.persistence.exception.SpiceException;

public abstract class RecyclerListFragment<T> extends HeadlineListFragment implements RequestListener2<T>, SpiceServiceBinder2.Callback {
    protected RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter;

    @Override
    protected final void onInitContent(Bundle savedInstanceState) {
        adapter = createAdapter(savedInstanceState);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        // The listener is registered before the superclass's onStart runs.
        spiceManager.setListener(this);
        super.onStart();
    }

    @Override
    public void onServiceConnected(Object service) {
        progressBar.show();

        spiceManager.execute(createRequest(service), getCacheKey(), 0, this);

        // The list stays hidden until onContentShown when the content is not ready.
        if (!isContentReady()) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onServiceError(int i) {
        progressBar.hide();
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        MessageDialog.newInstanceWithResource(R.string.request_error).show(getFragmentManager(), MessageDialog.TAG);
        // The empty view is hidden again at once if the content is not ready yet; onContentShown
        // reveals it later.
        showEmptyView();

        if (!isContentReady() && emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        progressBar.hide();
    }

    @Override
    public void onRequestSuccess(T result) {
        progressBar.hide();

        adjustHeadlineOnPreDraw();

        if (!isContentReady() && emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onContentShown() {
        // One-shot pre-draw listener: items animate in after the list's next layout.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                animateItemsIn(0);
                return true;
            }
        });
        recyclerView.setVisibility(View.VISIBLE);
        // A null adapter counts as empty, as does one with 0 items.
        if ((adapter == null || adapter.getItemCount() == 0) && emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindActionButtons(BaseViewHolder viewHolder, View itemView) {
        // Only the delete button is wired; the view holder receives its clicks.
        itemView.findViewById(R.id.btn_delete).setOnClickListener(viewHolder);
    }

    protected abstract RecyclerView.Adapter<? extends RecyclerView.ViewHolder> createAdapter(Bundle savedInstanceState);

    protected abstract ProgressTask<T> createRequest(Object service);

    protected abstract String getCacheKey();
}
