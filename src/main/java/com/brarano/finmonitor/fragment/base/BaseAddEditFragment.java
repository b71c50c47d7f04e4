package com.brarano.finmonitor.fragment.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.brarano.finmonitor.R;

import unnamed.AppSettings;
import unnamed.ToolbarFragment;
import unnamed.DimensionUtils;

/**
 * Can be extended by fragments which perform add or edit operations on models. A clicked view can
 * be used as the origin of a reveal; the computed reveal values are passed to {@link #onReveal}.
 */
public abstract class BaseAddEditFragment extends ToolbarFragment {
    //default values are -1
    protected int revealPosition = -1;
    /**
     * A value of -1 means no reveal is in progress. animateViewIn resets both fields once its fade
     * ends.
     */
    protected int revealViewId = -1;

    /**
     * The parcel order is centerX, centerY, radius, then startRadius, and the Parcel constructor
     * reads the same order.
     */
    public static class RevealParams implements Parcelable {
        public float centerX;
        public float centerY;
        public float radius;
        /**
         * initial radius of the reveal
         */
        public int startRadius;

        public RevealParams(float centerX, float centerY, float radius, int startRadius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
            this.startRadius = startRadius;
        }

        protected RevealParams(Parcel in) {
            centerX = in.readFloat();
            centerY = in.readFloat();
            radius = in.readFloat();
            startRadius = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(centerX);
            dest.writeFloat(centerY);
            dest.writeFloat(radius);
            dest.writeInt(startRadius);
        }

        public static final Creator<RevealParams> CREATOR = new Creator<RevealParams>() {
            @Override
            public RevealParams createFromParcel(Parcel in) {
                return new RevealParams(in);
            }

            @Override
            public RevealParams[] newArray(int size) {
                return new RevealParams[size];
            }
        };
    }

    /**
     * @param id id passed on to {@link #onReveal}
     */
    protected final void revealFromView(int position, View revealView, long id, Bundle args) {
        int[] itemLocation = new int[2];
        revealView.getLocationOnScreen(itemLocation);
        //hide this view while animations performing operation is in progress, this will make it
        //disappear during waiting but keep it in the layout
        revealView.animate().alpha(0.0f).setStartDelay(300).setDuration(20);

        revealPosition = position;
        revealViewId = revealView.getId();

        // The centre is measured in screen coordinates, from the middle of the view.
        int revealCenterX = itemLocation[0] + revealView.getWidth() / 2;

        //distance from 0,0 at the top of the screen where the screen starts and the top of the
        //locationOnScreen coordinates.
        int screenAreaOffset = DimensionUtils.dpToPx(24) - DimensionUtils.getStatusBarHeight(getActivity());
        int revealCenterY = itemLocation[1] + revealView.getHeight() / 2 - screenAreaOffset;
        // The reveal starts as a circle half the avatar size across, matching the avatar it grows
        // from.
        int startRadius = getResources().getDimensionPixelSize(R.dimen.item_avatar_size) / 2;
        float maxRadius = computeRevealRadius(revealCenterY);
        RevealParams revealParams = new RevealParams(revealCenterX, revealCenterY, maxRadius, startRadius);
        onReveal(position, id, revealParams, args);
    }

    /**
     * By default the radius equals the centre's y, so the circle just reaches the top edge.
     */
    public float computeRevealRadius(float centerY) {
        return centerY;
    }

    @SuppressLint("PrivateResource")
    protected void replaceFragment(Fragment target) {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop enter and pop exit. Without animations the swap
        // is immediate.
        if (AppSettings.isAnimationEnabled()) {
            transaction.setCustomAnimations(R.anim.slide_in_from_bottom,
                    R.anim.abc_fade_out,
                    R.anim.delayed_fade_in,
                    R.anim.empty_for_headline);
        }
        transaction.replace(R.id.container, target);
        // The back stack entry is named after the target's simple class name.
        transaction.addToBackStack(target.getClass().getSimpleName());
        transaction.commit();
    }

    /**
     * When animations are enabled, hides the view and fades it in after a delay, making it
     * {@link View#VISIBLE} again once the animation starts.
     */
    protected void animateViewIn(final View revealView) {
        if (AppSettings.isAnimationEnabled()) {
            // INVISIBLE keeps the view's space in the layout while it waits. With animations off,
            // the view is left as it is and the reveal fields are not reset here.
            revealView.setVisibility(View.INVISIBLE);
            revealView.setAlpha(0f);

            final int waitDelta = 450;

            float alpha = 1.0f;
            revealView.animate().alpha(alpha).setStartDelay(waitDelta).setDuration(100)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            // The view is made visible only when the fade starts, after 450 ms, so
                            // it never shows at full alpha beforehand.
                            revealView.setVisibility(View.VISIBLE);
                        }
                    }).withEndAction(new Runnable() {
                @Override
                public void run() {
                    //reset the state back
                    revealPosition = -1;
                    revealViewId = -1;
                }
            });
        }
    }

    protected void onReveal(int position, long id, RevealParams params, Bundle args) {
    }
}
