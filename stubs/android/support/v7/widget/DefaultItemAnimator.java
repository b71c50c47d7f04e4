/*
 * Stand-in for the support library's DefaultItemAnimator: added items fade in, changed items
 * cross-fade from half transparent, moved items slide from their old place, each with the
 * on*Starting / on*Finished hooks around the animation.
 */
package android.support.v7.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
    private final List<RecyclerView.ViewHolder> running = new ArrayList<>();

    @Override
    public void animateAdd(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        view.setAlpha(0f);
        running.add(holder);
        onAddStarting(holder);
        view.animate().alpha(1f).setDuration(getAddDuration()).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
                running.remove(holder);
                onAddFinished(holder);
            }
        });
    }

    @Override
    public void animateChange(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        // The old-item hooks fire at once with no animation; the library fades the old view out.
        onChangeStarting(holder, true);
        onChangeFinished(holder, true);
        view.setAlpha(0.5f);
        running.add(holder);
        onChangeStarting(holder, false);
        view.animate().alpha(1f).setDuration(getChangeDuration()).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
                running.remove(holder);
                onChangeFinished(holder, false);
            }
        });
    }

    @Override
    public void animateMove(final RecyclerView.ViewHolder holder, int fromDx, int fromDy) {
        final View view = holder.itemView;
        view.animate().cancel();
        view.setTranslationX(fromDx);
        view.setTranslationY(fromDy);
        running.add(holder);
        onMoveStarting(holder);
        view.animate().translationX(0f).translationY(0f).setDuration(getMoveDuration())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setTranslationX(0f);
                        view.setTranslationY(0f);
                        running.remove(holder);
                        onMoveFinished(holder);
                    }
                });
    }

    @Override
    public void endAnimations() {
        // Cancelling skips the end actions, so no on*Finished hook fires; the library's
        // endAnimations dispatches them.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(running)) {
            View view = holder.itemView;
            view.animate().cancel();
            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setTranslationY(0f);
        }
        running.clear();
    }

    public void onAddStarting(RecyclerView.ViewHolder item) {
    }

    public void onAddFinished(RecyclerView.ViewHolder item) {
    }

    public void onChangeStarting(RecyclerView.ViewHolder item, boolean oldItem) {
    }

    public void onChangeFinished(RecyclerView.ViewHolder item, boolean oldItem) {
    }

    public void onMoveStarting(RecyclerView.ViewHolder item) {
    }

    public void onMoveFinished(RecyclerView.ViewHolder item) {
    }
}
