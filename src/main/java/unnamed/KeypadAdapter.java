/*
 * Feeds the calculator keypad grid with one styled button view per KeypadButton. The same 25 keys
 * exist in two orders, and which order is used is fixed at construction from
 * AppPreferences.isAutoUpdateEnabled(), so getCount, getButton and getView all index the same
 * array. Each view is tagged with its KeypadButton and carries the listener given to
 * setOnButtonClickListener, which lets that listener find the pressed key from the tag.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.fragment.dialog.calculator.KeypadButton;
import com.brarano.finmonitor.fragment.dialog.calculator.KeypadButtonView;

public class KeypadAdapter extends BaseAdapter {
  /**
   * Key order used when wideLayout is true; grid position i shows element i.
   */
  private static final KeypadButton[] wideButtons = new KeypadButton[]{
      KeypadButton.MC, KeypadButton.MR, KeypadButton.MS, KeypadButton.M_ADD, KeypadButton.M_REMOVE,
      KeypadButton.SEVEN, KeypadButton.EIGHT, KeypadButton.NINE, KeypadButton.BACKSPACE, KeypadButton.CLEAR_ALL,
      KeypadButton.FOUR, KeypadButton.FIVE, KeypadButton.SIX, KeypadButton.DIV, KeypadButton.PERCENT,
      KeypadButton.ONE, KeypadButton.TWO, KeypadButton.THREE, KeypadButton.MULTIPLY, KeypadButton.MINUS,
      KeypadButton.SIGN, KeypadButton.ZERO, KeypadButton.DECIMAL_SEP, KeypadButton.PLUS, KeypadButton.CALCULATE
  };

  /**
   * Key order used when wideLayout is false.
   */
  private static final KeypadButton[] compactButtons = new KeypadButton[]{
      KeypadButton.MC, KeypadButton.MR, KeypadButton.MS, KeypadButton.M_ADD, KeypadButton.M_REMOVE, KeypadButton.CLEAR_ALL, KeypadButton.BACKSPACE,
      KeypadButton.SEVEN, KeypadButton.EIGHT, KeypadButton.NINE, KeypadButton.PERCENT, KeypadButton.DIV,
      KeypadButton.FOUR, KeypadButton.FIVE, KeypadButton.SIX, KeypadButton.MINUS, KeypadButton.MULTIPLY,
      KeypadButton.ONE, KeypadButton.TWO, KeypadButton.THREE, KeypadButton.CALCULATE, KeypadButton.PLUS,
      KeypadButton.SIGN, KeypadButton.ZERO, KeypadButton.DECIMAL_SEP
  };

  private final Context context;
  private View.OnClickListener clickListener;
  private final boolean wideLayout;

  public KeypadAdapter(Context context) {
    this.context = context;

    // Read once, so a preference change only affects a newly created adapter.
    wideLayout = AppPreferences.isAutoUpdateEnabled();
  }

  /**
   * Must be called before the grid first asks for views, since the listener is attached only when
   * a view is inflated, not when one is reused.
   */
  public void setOnButtonClickListener(View.OnClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public int getCount() {
    return wideLayout ? wideButtons.length : compactButtons.length;
  }

  @Override
  public Object getItem(int i) {
    return getButton(i);
  }

  @Override
  public long getItemId(int i) {
    // Items have no stable ids; each reports 0.
    return 0;
  }

  public KeypadButton getButton(int position) {
    return wideLayout ? wideButtons[position] : compactButtons[position];
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final KeypadButton button = getButton(position);
    final KeypadButtonView buttonView;
    if (convertView == null) {
      buttonView = (KeypadButtonView) LayoutInflater.from(context).inflate(R.layout.item_keyboard_button, parent, false);
      // Recycled views keep the listener set here; only the tag, text and background are rebound
      // below.
      buttonView.setOnClickListener(clickListener);
    } else {
      buttonView = (KeypadButtonView) convertView;
    }
    // The tag is how the click handler tells which key was pressed, so it is set again even on
    // reused views.
    buttonView.setTag(button);

    buttonView.setText(button.getText());

    // Background colours by category: number keys gray, clear keys orange, memory keys blue and
    // all others green, each as a colour pair passed to ButtonBackgroundDrawable.
    switch (button.getCategory()) {
      case NUMBER:
        buttonView.setBackground(new ButtonBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_avatar),
            ContextCompat.getColor(context, R.color.gray),
            ContextCompat.getColor(context, R.color.gray_middle)));
        break;
      case CLEAR:
        buttonView.setBackground(new ButtonBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_avatar),
            ContextCompat.getColor(context, R.color.orange),
            ContextCompat.getColor(context, R.color.deep_orange)));
        break;
      case MEMORYBUFFER:
        buttonView.setBackground(new ButtonBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_avatar),
            ContextCompat.getColor(context, R.color.blue),
            ContextCompat.getColor(context, R.color.blue_dark)));
        break;
      default:
        buttonView.setBackground(new ButtonBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_avatar),
            ContextCompat.getColor(context, R.color.green),
            ContextCompat.getColor(context, R.color.green_dark)));
    }
    return buttonView;
  }
}
