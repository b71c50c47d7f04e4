/*
 * Base fragment for a list screen with a collapsing headline above a RecyclerView. Each scroll
 * delta goes to updateHeadlineOffset, which clamps the offset and drives everything that depends
 * on it: it translates the headline and button, shifts the image, fades the subtitle, scales the
 * title and shows or hides the button. Subclasses fill the list in onInitContent and react through
 * empty hook methods. The contentStarted and contentShown flags track an entry animation. An
 * entering empty_restart animation marks content hidden, animateRevealIn then slides the header in
 * on the first pre-draw, and menu items are added only after the content is shown.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.core.ui.recyclerview.fastscroll.RecyclerFastScroller;
import com.brarano.finmonitor.core.ui.reveal.RevealLayout;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public abstract class HeadlineListFragment extends BaseAddEditFragment implements View.OnClickListener, BaseViewHolder.ItemClickListener
{
	/**
	 * While true, updateHeadlineOffset ignores every delta, freezing the headline where it is.
	 */
	private boolean scrollLocked;

	protected RecyclerView recyclerView;
	/**
	 * Pixels the headline is pushed up, kept within 0..headlineMaxOffset; 0 means fully expanded.
	 */
	protected int headlineOffset;
	protected int headlineSize;
	protected int topInset;
	/**
	 * Action bar height. It sets the list's top margin and fixes the smallest title scale.
	 */
	protected int collapsedOffset;

	protected final DecelerateCurve interpolator = new DecelerateCurve();
	protected final AccelerateCurve exitInterpolator = new AccelerateCurve();

	private RelativeLayout rootLayout;
	private View headline;
	RevealLayout revealLayout;
	TextView headlineTitle;
	private ImageView headlineImage;
	private TextView headlineSubtitle;
	FloatingActionButton fab;
	protected ContentLoadingProgressBar progressBar;
	private boolean fabEnabled = true;

	/**
	 * Set to 72dp in onCreateView; it is the full distance the headline can collapse.
	 */
	int headlineMaxOffset;
	protected View emptyView;
	/**
	 * Set when the reveal slide starts, so isContentReady turns true before the slide ends.
	 */
	boolean contentStarted;
	boolean contentShown;

	private boolean fabShown;

	/**
	 * High-water mark of headlineOffset, kept across recreation. Whenever the offset falls below
	 * it, onHeadlineProgress receives the gap.
	 */
	private int savedHeadlineOffset;

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("mLastMaxHeadlineOffsetY", savedHeadlineOffset);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootLayout = (RelativeLayout) inflater.inflate(R.layout.fr_list_with_headline, container, false);
		if (savedInstanceState != null)
		{
			savedHeadlineOffset = savedInstanceState.getInt("mLastMaxHeadlineOffsetY");
		}
		contentStarted = false;
		// Reset on every view creation. Only an entering empty_restart animation clears it, which
		// makes animateRevealIn play its slide.
		contentShown = true;
		topInset = DimensionUtils.getStatusBarHeight(getActivity());
		collapsedOffset = DimensionUtils.getActionBarHeight(getActivity());
		headlineSize = getResources().getDimensionPixelSize(R.dimen.headline_size);
		headlineMaxOffset = DimensionUtils.dpToPx(72);

		fabShown = true;

		revealLayout = (RevealLayout) rootLayout.findViewById(R.id.revealLayout);
		headline = rootLayout.findViewById(R.id.headline);
		headlineTitle = (TextView) rootLayout.findViewById(R.id.headlineTitle);
		headlineSubtitle = (TextView) rootLayout.findViewById(R.id.headlineSubTitle);
		headlineImage = (ImageView) rootLayout.findViewById(R.id.iv_headline_image_bg);

		fab = (FloatingActionButton) rootLayout.findViewById(R.id.btn_floatingButton);
		fab.setOnClickListener(this);

		// revealViewId comes from the base class; the button animates in only when the reveal
		// started from it.
		if (revealViewId == R.id.btn_floatingButton)
		{
			animateViewIn(fab);
		}

		progressBar = (ContentLoadingProgressBar) rootLayout.findViewById(R.id.progress_bar);
		recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recycler_view);
		// The list starts below the status and action bars. Its top padding reserves the
		// headline's full height, so the first item begins under the expanded headline.
		ViewGroup.MarginLayoutParams llp = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
		llp.setMargins(llp.leftMargin, topInset + collapsedOffset, llp.rightMargin, 0);
		recyclerView.setPadding(0, headlineSize, 0, 0);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(createLayoutManager());
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				updateHeadlineOffset(dy);
			}
		});

		// Whenever the first adapter item changes or moves, the headline animates to follow it,
		// but only toward a smaller offset.
		recyclerView.setItemAnimator(new DefaultItemAnimator()
		{
			@Override
			public void onChangeStarting(RecyclerView.ViewHolder item, boolean oldItem)
			{
				if (!oldItem && item.getAdapterPosition() == 0)
				{
					animateHeadlineForHolder(item);
				}
			}

			@Override
			public void onMoveStarting(RecyclerView.ViewHolder item)
			{
				if (item.getAdapterPosition() == 0)
				{
					animateHeadlineForHolder(item);
				}
			}

			private void animateHeadlineForHolder(RecyclerView.ViewHolder item)
			{
				int newOffset = headlineMaxOffset - item.itemView.getTop() + getTopInset();
				if (newOffset < headlineOffset)
				{
					animateHeadlineTo(getMoveDuration(), newOffset);
				}
			}
		});

		RecyclerFastScroller fastScroller = (RecyclerFastScroller) rootLayout.findViewById(R.id.fast_scroller);
		fastScroller.attachTo(recyclerView);

		// onInitContent runs before the divider is added, so subclasses can set up the adapter
		// first and override addDividerDecoration separately.
		onInitContent(savedInstanceState);
		addDividerDecoration();

		// One-shot listener that unregisters on first call, so the reveal runs once, after layout,
		// when revealLayout's height is known.
		revealLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				revealLayout.getViewTreeObserver().removeOnPreDrawListener(this);
				animateRevealIn();
				return true;
			}
		});

		return rootLayout;
	}

	protected int getTopInset()
	{
		return topInset;
	}

	protected RecyclerView.LayoutManager createLayoutManager()
	{
		return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
	}

	protected void addDividerDecoration()
	{
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DimensionUtils.dpToPx(72)));
	}

	protected abstract void onInitContent(Bundle savedInstanceState);

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getActionBar().setDisplayShowTitleEnabled(false);
		// Inside MainActivity the drawer is enabled; any other host gets an up button instead.
		if (getActivity() instanceof MainActivity)
		{
			((MainActivity) getActivity()).setDrawerEnabled(true);
		} else
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		revealLayout.reset();
	}

	@Override
	public void onDestroyView()
	{
		// Dropping the item animator and click listener stops them calling back into the fragment
		// after its view is gone.
		recyclerView.setItemAnimator(null);
		fab.setOnClickListener(null);
		super.onDestroyView();
	}

	protected View createEmptyView(ViewGroup parent)
	{
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.view_empty_list_vertical, parent, false);
	}

	/**
	 * Reuses the existing empty view but detaches it from any parent first, because a view can
	 * have only one parent. It is placed below revealLayout with content margins at both sides.
	 */
	protected void showEmptyView()
	{
		int padding = getResources().getDimensionPixelSize(R.dimen.content_margin);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(padding, 0, padding, 0);
		lp.addRule(RelativeLayout.BELOW, R.id.revealLayout);
		if (emptyView == null)
		{
			emptyView = createEmptyView(rootLayout);
		} else if (emptyView.getParent() != null)
		{
			((ViewGroup) emptyView.getParent()).removeView(emptyView);
		}
		rootLayout.addView(emptyView, lp);
	}

	protected void hideEmptyView()
	{
		// Clearing the reference makes the next showEmptyView inflate a fresh view.
		if (emptyView != null)
		{
			rootLayout.removeView(emptyView);
			emptyView = null;
		}
	}

	/**
	 * The returned view is what revealFromView animates from when the item at this position is
	 * clicked.
	 */
	protected abstract View getItemData(int position);

	@Override
	public void onClick(View v)
	{
		// A click on the button reveals with no item: position -1 and id -1.
		revealFromView(-1, v, -1, null);
	}

	/**
	 * Example with headlineMaxOffset 216: an offset of 200 and dy 30 clamp to 216, giving
	 * maxProgress 0 and one onHeadlineHidden call. A later dy of -250 clamps to 0 and calls
	 * onHeadlineShown.
	 */
	protected void updateHeadlineOffset(int dy)
	{
		if (!scrollLocked)
		{
			int oldOffset = headlineOffset;
			headlineOffset = Math.max(0, Math.min(headlineOffset + dy, headlineMaxOffset));
			float maxProgress = 1f - (float) headlineOffset / (float) headlineMaxOffset;
			headline.setTranslationY(-headlineOffset);
			fab.setTranslationY(-headlineOffset);
			// The image moves down by half the offset while the headline moves up by the whole
			// offset.
			headlineImage.setTranslationY(headlineOffset / 2);
			headlineSubtitle.setAlpha(maxProgress);
			// The hidden and shown hooks fire only when the offset actually reaches an end, not on
			// every delta there.
			if (oldOffset != headlineOffset)
			{
				if (headlineOffset == headlineMaxOffset)
				{
					onHeadlineHidden();
				} else if (headlineOffset == 0)
				{
					onHeadlineShown();
				}
			}
			if (savedHeadlineOffset >= headlineOffset)
			{
				onHeadlineProgress(savedHeadlineOffset - headlineOffset);
			} else
			{
				savedHeadlineOffset = headlineOffset;
			}

			if (fabEnabled)
			{
				// the button is shown only while the headline is fully expanded
				final boolean atTop = headlineOffset == 0;

				// Animates only on a change of state. The button is made visible first so the
				// scale-in can be seen, and it becomes invisible after a scale-out finishes.
				// fabShown flips at once, so further deltas do not restart the animation.
				if (fabShown != atTop)
				{
					fab.setVisibility(View.VISIBLE);

					fab.animate()
							.scaleX(atTop ? 1 : 0)
							.scaleY(atTop ? 1 : 0)
							.setDuration(200)
							.withEndAction(new Runnable()
							{
								@Override
								public void run()
								{
									if (!atTop)
									{
										fab.setVisibility(View.INVISIBLE);
									}
								}
							});
					fabShown = atTop;
				}
			}

			// the title shrinks towards its bottom-left corner as the headline collapses
			float minProgress = 1f - (float) collapsedOffset / (float) headlineMaxOffset;
			// Example: collapsedOffset 168 and headlineMaxOffset 216 give minProgress about 0.222.
			// The scale is then 1 when expanded and 168/216, about 0.778, when collapsed.
			headlineTitle.setPivotX(0);
			int h = headlineTitle.getHeight();
			// Height is 0 before the first layout, so scaling waits for a post, when the pivot can
			// use the measured height.
			if (h != 0)
			{
				headlineTitle.setPivotY(h);
				headlineTitle.setScaleX((1 - minProgress) + maxProgress * minProgress);
				headlineTitle.setScaleY((1 - minProgress) + maxProgress * minProgress);
			} else
			{
				headlineTitle.post(new Runnable()
				{
					@Override
					public void run()
					{
						headlineTitle.setPivotY(headlineTitle.getHeight());
						headlineTitle.setScaleX((1 - minProgress) + maxProgress * minProgress);
						headlineTitle.setScaleY((1 - minProgress) + maxProgress * minProgress);
					}
				});
			}
		}
	}

	/**
	 * diff is savedHeadlineOffset minus the current offset, so it is never negative.
	 */
	protected void onHeadlineProgress(float diff)
	{

	}

	protected void onContentShown()
	{

	}

	protected void onHeadlineHidden()
	{

	}

	protected void onHeadlineShown()
	{

	}

	protected void onContentRevealed()
	{

	}

	protected void setHeadlineImage(int drawable)
	{
		headlineImage.setImageResource(drawable);
	}

	protected void setFabEnabled(boolean fabEnabled)
	{
		this.fabEnabled = fabEnabled;
		// Disabling hides the button with GONE and stops updateHeadlineOffset from animating it.
		fab.setVisibility(this.fabEnabled ? View.VISIBLE : View.GONE);
	}

	protected void setFabColors(int colorNormalRes, int colorPressedRes)
	{
		fab.setColorNormalResId(colorNormalRes);
		fab.setColorPressedResId(colorPressedRes);
	}

	protected void setHeadlineTitle(int title)
	{
		headlineTitle.setText(title);
	}

	protected void setHeadlineSubtitle(String subtitle)
	{
		headlineSubtitle.setText(subtitle);
	}

	/**
	 * After the next layout, if the first item sits lower than the current offset allows, the
	 * headline is pulled down at once, without animation, to line up with it. A missing first
	 * holder leaves it unchanged.
	 */
	protected void adjustHeadlineOnPreDraw()
	{
		recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
				RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
				if (holder != null)
				{
					int newOffset = headlineMaxOffset - holder.itemView.getTop() + topInset;
					if (newOffset < headlineOffset)
					{
						updateHeadlineOffset(-(headlineOffset - newOffset));
					}
				}
				return true;
			}
		});
	}

	/**
	 * Children from firstItem slide up from 48dp below the list's bottom edge. Example: with 5
	 * children the stagger is 200/5 = 40ms, and child i starts after i*40ms, counted from 0 even
	 * when firstItem is larger.
	 */
	protected void animateItemsIn(int firstItem)
	{
		List<Animator> animators = new ArrayList<>();
		ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				// Invalidating on each frame redraws the RecyclerView's own drawing, such as its
				// decorations, along with the moving children.
				recyclerView.invalidate();
			}
		};
		int lettersDelay = recyclerView.getChildCount() > 0 ? 200 / recyclerView.getChildCount() : 0;
		for (int i = firstItem; i < recyclerView.getChildCount(); i++)
		{
			View view = recyclerView.getChildAt(i);
			float fromTranslationY = recyclerView.getHeight() - view.getTop() + DimensionUtils.dpToPx(48);

			view.setTranslationY(fromTranslationY);
			ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromTranslationY, 0);
			animator.addUpdateListener(updateListener);
			animator.setInterpolator(interpolator);
			animator.setStartDelay(i * lettersDelay);
			animator.setDuration(200);
			animators.add(animator);
		}
		// The empty view fades in together with the items.
		if (emptyView != null)
		{
			emptyView.setAlpha(0f);
			ObjectAnimator animator = ObjectAnimator.ofFloat(emptyView, View.ALPHA, 0f, 1f);
			animator.setDuration(200);
			animators.add(animator);
		}
		// No AnimatorSet is started when there is no child and no empty view.
		if (!animators.isEmpty())
		{
			AnimatorSet set = new AnimatorSet();
			set.playTogether(animators);
			set.start();
		}
	}

	/**
	 * Runs only when contentShown is false. It hides the list and empty view and lifts
	 * revealLayout above itself by its own height. After 450ms the header slides back over 350ms.
	 * The list reappears as the slide starts. When the slide ends, contentShown turns true and the
	 * menu is rebuilt, so onCreateOptionsMenu adds items.
	 */
	void animateRevealIn()
	{
		if (!contentShown)
		{
			animateFabIn();
			if (emptyView != null && emptyView.getParent() != null)
			{
				emptyView.setVisibility(View.GONE);
			}
			recyclerView.setVisibility(View.GONE);
			revealLayout.setTranslationY(-revealLayout.getHeight());
			revealLayout.animate()
					.translationY(0)
					.setStartDelay(450)
					.setDuration(350)
					.setInterpolator(interpolator)
					.withStartAction(new Runnable()
					{
						@Override
						public void run()
						{
							recyclerView.setVisibility(View.VISIBLE);
							if (emptyView != null && emptyView.getParent() != null)
							{
								emptyView.setVisibility(View.VISIBLE);
							}

							contentStarted = true;
							onContentShown();
						}
					})
					.withEndAction(new Runnable()
					{
						@Override
						public void run()
						{
							contentShown = true;
							onContentRevealed();
							// The end action can run after the fragment has been detached, so the
							// menu is refreshed only while it is attached.
							if (isAdded() && getActivity() != null)
							{
								getActivity().invalidateOptionsMenu();
							}
						}
					});
		}
	}

	/**
	 * The 600ms delay starts the button's scale-in after the header slide, which begins at 450ms.
	 */
	protected void animateFabIn()
	{
		fab.setScaleX(0f);
		fab.setScaleY(0f);
		ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(fab, View.SCALE_X, 0f, 1f);
		ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(fab, View.SCALE_Y, 0f, 1f);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(scaleXAnimator, scaleYAnimator);
		set.setStartDelay(600);
		set.setInterpolator(interpolator);
		set.start();
	}

	protected void animateFabOut()
	{
		fab.animate()
				.scaleX(0f)
				.scaleY(0f)
				.setInterpolator(exitInterpolator)
				.setDuration(150);
	}

	/**
	 * An exit with empty_for_list plays a staggered slide-out of the items, lifts the header away
	 * and fades out the empty view and progress bar. An entering empty_restart marks the content
	 * hidden so the reveal runs. Both cases still return the superclass animation.
	 */
	@Override
	public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim)
	{
		if (!enter && nextAnim == R.anim.empty_for_list)
		{
			animateFabOut();
			List<Animator> animators = new ArrayList<>();
			ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					recyclerView.invalidate();
				}
			};
			int lettersDelay = recyclerView.getChildCount() > 0 ? 200 / recyclerView.getChildCount() : 0;
			// Children are walked from the bottom, so the lowest child gets delay 0 and each one
			// above waits one more stagger step.
			for (int i = recyclerView.getChildCount() - 1; i >= 0; i--)
			{
				View view = recyclerView.getChildAt(i);
				float toTranslationY = recyclerView.getHeight() - view.getTop() + DimensionUtils.dpToPx(48);
				ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, toTranslationY);
				animator.addUpdateListener(updateListener);
				animator.setInterpolator(exitInterpolator);
				animator.setStartDelay((recyclerView.getChildCount() - i - 1) * lettersDelay);
				animator.setDuration(200);
				animators.add(animator);
			}

			ObjectAnimator animator = ObjectAnimator.ofFloat(revealLayout, View.TRANSLATION_Y, -revealLayout.getHeight());
			animator.setDuration(250);
			animator.setStartDelay((recyclerView.getChildCount() - 1) * 15);
			animators.add(animator);

			if (emptyView != null)
			{
				emptyView.animate()
						.alpha(0f);
			}
			progressBar.animate()
					.alpha(0);

			AnimatorSet set = new AnimatorSet();
			set.playTogether(animators);
			set.setInterpolator(exitInterpolator);
			set.setStartDelay(50);
			set.start();
		}
		if (enter && nextAnim == R.anim.empty_restart)
		{
			contentShown = false;
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	protected void addMenuItems(Menu menu, MenuInflater inflater)
	{
	}

	/**
	 * Final so that subclasses add items only through addMenuItems, and only once the content is
	 * fully shown.
	 */
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (contentShown)
		{
			addMenuItems(menu, inflater);
		}
	}

	/**
	 * Moves the headline from its current offset to fromOffset. Example: with an offset of 100 and
	 * fromOffset 38, the values run 38..100, the deltas sum to 62, and updateHeadlineOffset(-62)
	 * in total leaves the offset at 38.
	 */
	void animateHeadlineTo(long duration, int fromOffset)
	{
		ValueAnimator animator = ValueAnimator.ofInt(fromOffset, headlineOffset);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			// Starting at fromOffset makes the first frame's delta relative to the animation's own
			// start value.
			private int lastValue = fromOffset;

			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				int value = (int) animation.getAnimatedValue();
				int diff = value - lastValue;
				lastValue = value;

				updateHeadlineOffset(-diff);
			}
		});
		animator.setDuration(duration);
		animator.start();
	}

	protected boolean isContentReady()
	{
		// True once the reveal has started, or when no reveal was needed.
		return contentStarted || contentShown;
	}

	protected void setScrollLocked(boolean scrollLocked)
	{
		this.scrollLocked = scrollLocked;
	}

	@Override
	public void onItemClick(int position)
	{
		// Any exception from the adapter or getItemData is swallowed, so such a click does
		// nothing.
		try
		{
			long id = recyclerView.getAdapter().getItemId(position);
			revealFromView(position, getItemData(position), id, null);
		} catch (Exception e)
		{
		}
	}

	@Override
	public boolean onItemMoved(int sourcePosition, int targetPosition)
	{
		// Returns false by default; subclasses override it to handle moves.
		return false;
	}

	@Override
	public void onItemViewClick(BaseViewHolder holder, View v)
	{
	}

	protected boolean isContentShown()
	{
		return contentShown;
	}
}
