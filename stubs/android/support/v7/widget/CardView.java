/*
 * Stand-in for the support library's CardView: a FrameLayout drawn as a raised card, a rounded
 * rectangle in the card colour with an elevation shadow (attributes cardBackgroundColor,
 * cardCornerRadius, cardElevation).
 */
package android.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.brarano.finmonitor.R;

public class CardView extends FrameLayout {
    private final GradientDrawable card = new GradientDrawable();
    private final float radius;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        // Only colour, radius and elevation are read; contentPadding and cardUseCompatPadding,
        // which the library applies, are ignored.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CardView, defStyle, 0);
        int color = a.getColor(R.styleable.CardView_cardBackgroundColor, defaultCardColor(context));
        radius = a.getDimension(R.styleable.CardView_cardCornerRadius, 2 * density);
        float elevation = a.getDimension(R.styleable.CardView_cardElevation, 2 * density);
        a.recycle();

        card.setColor(color);
        card.setCornerRadius(radius);
        setBackground(card);
        setElevation(elevation);
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), CardView.this.radius);
            }
        });
    }

    private static int defaultCardColor(Context context) {
        TypedValue value = new TypedValue();
        boolean light = !context.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true)
                || value.data != 0;
        return light ? 0xffffffff : 0xff424242;
    }

    public void setCardBackgroundColor(int color) {
        card.setColor(color);
    }
}
