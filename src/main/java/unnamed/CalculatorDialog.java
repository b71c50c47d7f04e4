/*
 * Runs a calculator dialog that sits at the bottom of the screen, lets the user work out an amount
 * and hands the result back to the fragment that opened it. Keypad presses from the grid, the
 * paste button and the save button all reach onClick, which routes keypad keys into handleButton.
 * handleButton edits the text in inputField and grows two parallel lists: one is shown as the
 * pending expression, the other holds the operands and operators that calculate folds from left to
 * right. The flags resetInput and hasFinalResult decide whether the next digit replaces or extends
 * the shown value, and they, the lists and the memory survive recreation through the saved-state
 * bundle. Saving first runs the equals key, then checks the value against the min and max
 * arguments before calling back.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.fragment.dialog.calculator.KeypadButton;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class CalculatorDialog extends BaseDialogFragment implements View.OnClickListener {
  private static final String fragmentTag = "wa";
  /**
   * True right after an operator key, while the shown value is a carried operand: the next digit
   * or decimal point starts a new number, and backspace does nothing.
   */
  private boolean resetInput;
  /**
   * True when the shown value came from the initial argument, an equals result, a clear-all or a
   * memory store, add or subtract; the next digit or decimal point then replaces it instead of
   * appending.
   */
  private boolean hasFinalResult;
  private EditText inputField;
  private TextView memoryView;
  /**
   * NaN means the memory is empty; M+ and M- treat it as 0 before adding or subtracting.
   */
  private double memoryValue = Double.NaN;
  /**
   * Display tokens for stackView: each entered operand, wrapped in parentheses when negative,
   * followed by its operator text, so 2, +, (-3), × reads 2+(-3)×.
   */
  private final LinkedList<String> inputStack = new LinkedList<>();
  /**
   * Operands and operators waiting to be evaluated, always in the order value, operator, value,
   * operator; calculate needs four entries mid-chain or three on equals.
   */
  private final LinkedList<String> operationStack = new LinkedList<>();
  private TextView stackView;
  private LinearLayout contentLayout;
  private Vibrator vibrator;
  private boolean vibrateOnKey;

  public interface ValueCallback {
    void onValueSelected(String value, int targetRequestCode);
  }

  /**
   * Packs the start text and the inclusive bounds into the arguments so they outlive recreation;
   * the save and paste checks read MIN_VALUE and MAX_VALUE back from here.
   */
  public static CalculatorDialog newInstance(String initValue, double minValue, double maxValue) {
    CalculatorDialog dialog = new CalculatorDialog();
    Bundle bdl = new Bundle();
    bdl.putString("INIT_VALUE", initValue);
    bdl.putDouble("MIN_VALUE", minValue);
    bdl.putDouble("MAX_VALUE", maxValue);
    dialog.setArguments(bdl);
    return dialog;
  }

  /**
   * Builds the dialog and shows it for targetFragment with the request code that is later passed
   * back through ValueCallback.
   */
  public static void show(Fragment targetFragment, String initValue, int targetRequestCode, double minValue, double maxValue) {
    newInstance(initValue, minValue, maxValue).showFor(targetFragment, targetRequestCode);
  }

  /**
   * The target fragment and request code stored here are what the save branch of onClick uses to
   * deliver the value.
   */
  public void showFor(Fragment targetFragment, int targetRequestCode) {
    setTargetFragment(targetFragment, targetRequestCode);
    showAllowingStateLoss(targetFragment.getFragmentManager(), fragmentTag);
  }

  /**
   * Stores the flags, the memory and both lists so onCreateDialog can rebuild a half-entered
   * expression; the lists are copied because Bundle stores string lists only as ArrayList.
   */
  @Override
  public void onSaveInstanceState(Bundle dst) {
    dst.putBoolean("RESET_INPUT", resetInput);
    dst.putBoolean("HAS_FINAL_RESULT", hasFinalResult);
    dst.putDouble("MEMORY_VALUE", memoryValue);
    dst.putStringArrayList("INPUT_STACK", new ArrayList<>(inputStack));
    dst.putStringArrayList("OPERATION_STACK", new ArrayList<>(operationStack));
    super.onSaveInstanceState(dst);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The vibrator and the keypad_vibro preference (on by default) are read once here and used on
    // every click.
    vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

    vibrateOnKey = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("keypad_vibro", true);
  }

  @Override
  protected void applyWindowAnimation() {
    if (AppSettings.isAnimationEnabled()) {
      getDialog().getWindow().setWindowAnimations(R.style.BottomDialogAnimation);
    }
  }


  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BottomDialog_NoTitle);

    contentLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fr_calculator, null, false);

    // Optional SOURCE and DESTINATION rows come from the arguments; when both are absent the whole
    // source/destination strip is hidden.
    final ContentValues leftRow = (ContentValues) getArguments().getParcelable("SOURCE");
    final ContentValues rightRow = (ContentValues) getArguments().getParcelable("DESTINATION");
    if (leftRow == null && rightRow == null) {
      // no data provided - show simple calculator
      contentLayout.findViewById(R.id.source_destination).setVisibility(View.GONE);
    } else {
      // show source and destination rows, only for the data provided
      final ViewGroup leftContainer = (ViewGroup) contentLayout.findViewById(R.id.source_container);
      final ViewGroup rightContainer = (ViewGroup) contentLayout.findViewById(R.id.destination_container);

      // TYPE picks which side shows an account and which a category: 0 is account to category, 1
      // is category to account, 2 is account to account, and any other value adds no rows. A row
      // is added only when its data is non-null.
      switch (getArguments().getInt("TYPE")) {
        case 0:
          addAccountRow(leftContainer, leftRow, R.layout.calculator_account_left);
          addCategoryRow(rightContainer, rightRow, R.layout.calculator_category_right);
          break;
        case 1:
          addCategoryRow(leftContainer, leftRow, R.layout.calculator_category_left);
          addAccountRow(rightContainer, rightRow, R.layout.calculator_account_right);
          break;
        case 2:
          addAccountRow(leftContainer, leftRow, R.layout.calculator_account_left);
          addAccountRow(rightContainer, rightRow, R.layout.calculator_account_right);
          break;
      }
    }

    final GridView buttonsGrid = (GridView) contentLayout.findViewById(R.id.grdButtons);
    final KeypadAdapter adapter = new KeypadAdapter(getActivity());
    // The dialog itself receives every keypad click; the adapter tags each button view with its
    // KeypadButton so the default branch of onClick can read it.
    adapter.setOnButtonClickListener(this);
    buttonsGrid.setAdapter(adapter);

    inputField = (EditText) contentLayout.findViewById(R.id.txtInput);
    memoryView = (TextView) contentLayout.findViewById(R.id.txtMemory);
    stackView = (TextView) contentLayout.findViewById(R.id.txtStack);

    contentLayout.findViewById(R.id.btn_paste).setOnClickListener(this);

    final View saveButton = contentLayout.findViewById(R.id.saveButton);
    saveButton.setOnClickListener(this);
    saveButton.setBackground(new ButtonBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_avatar),
        ContextCompat.getColor(getContext(), R.color.blue_gray),
        ContextCompat.getColor(getContext(), R.color.blue_gray_dark)));

    // With animations on, the save button grows from zero scale after a 400 ms delay; with them
    // off, the grid's layout animation is removed as well.
    if (AppSettings.isAnimationEnabled()) {
      saveButton.setScaleX(0);
      saveButton.setScaleY(0);
      saveButton.animate().scaleX(1).scaleY(1).setStartDelay(400).setInterpolator(new EaseInterpolator());
    } else {
      buttonsGrid.setLayoutAnimation(null);
    }

    // A fresh dialog shows the initial value with hasFinalResult set, so the first digit typed
    // replaces it instead of being appended to it.
    if (savedInstanceState == null) {
      String initValue = getArguments().getString("INIT_VALUE");
      if (!TextUtils.isEmpty(initValue)) {
        inputField.setText(initValue);
        hasFinalResult = true;
      }
    } else {
      // restore calculator state
      inputStack.addAll(savedInstanceState.getStringArrayList("INPUT_STACK"));
      operationStack.addAll(savedInstanceState.getStringArrayList("OPERATION_STACK"));

      resetInput = savedInstanceState.getBoolean("RESET_INPUT");
      hasFinalResult = savedInstanceState.getBoolean("HAS_FINAL_RESULT");
      memoryValue = savedInstanceState.getDouble("MEMORY_VALUE");
    }
    builder.setView(contentLayout);

    final AlertDialog alertDialog = builder.create();
    // Full width and bottom gravity pin the dialog to the bottom edge of the screen.
    alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    alertDialog.getWindow().setGravity(Gravity.BOTTOM);

    return alertDialog;
  }

  /**
   * Inflates and binds a category row through CategoryPickerAdapter; null data leaves the
   * container empty.
   */
  private static void addCategoryRow(ViewGroup container, ContentValues data, int layout) {
    if (data != null) {
      final View view = CategoryPickerAdapter.createView(container.getContext(), container, layout);
      CategoryPickerAdapter.bindValues(view, data);
      container.addView(view);
    }
  }

  /**
   * Same as addCategoryRow, but for an account row through AccountChooserAdapter.
   */
  private static void addAccountRow(ViewGroup container, ContentValues data, int layout) {
    if (data != null) {
      final View view = AccountChooserAdapter.createView(container.getContext(), container, layout);
      AccountChooserAdapter.bindValues(view, data);
      container.addView(view);
    }
  }

  @Override
  public void onClick(View view) {
    // Every click, including paste and save, gives a 30 ms vibration when the preference is on.
    if (vibrateOnKey) {
      vibrator.vibrate(30);
    }

    switch (view.getId()) {
      case R.id.btn_paste: {
        ClipboardManager clm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clm.hasPrimaryClip()) {
          // Only the first clip item is used; a clip without text becomes an empty string and is
          // ignored.
          CharSequence clipData = clm.getPrimaryClip().getItemAt(0).getText();
          String val = clipData == null ? "" : clipData.toString();
          if (!TextUtils.isEmpty(val) && EntityUtils.isNumericLiteral(val)) {
            // fix number format
            double pastedValue = new BigDecimal(val).round(new MathContext(12)).doubleValue();
            // check min value
            double minValue = getArguments().getDouble("MIN_VALUE");
            if (pastedValue < minValue) {
              String error = getString(R.string.min_value_error, EntityUtils.formatAmount(minValue));
              Snackbar.make(contentLayout, error, Snackbar.LENGTH_LONG).show();
              // break leaves the switch, so an out-of-range paste changes nothing on screen.
              break;
            }
            // check max value
            double maxValue = getArguments().getDouble("MAX_VALUE");
            if (pastedValue > maxValue) {
              String error = getString(R.string.max_value_error, EntityUtils.formatAmount(maxValue));
              Snackbar.make(contentLayout, error, Snackbar.LENGTH_LONG).show();
              break;
            }
            // update input
            inputField.setText(formatNumber(pastedValue));
          }
        }
        break;
      }
      case R.id.saveButton: {
        // Running the equals key first folds any pending operation into the shown value, so saving
        // after 2 + 3 returns 5 rather than 3.
        handleButton(KeypadButton.CALCULATE);
        double retVal = readInputValue();
        // Rejects text that EntityUtils does not accept as a number, as well as overflowed
        // results.
        if (Double.isNaN(retVal) || Double.isInfinite(retVal)) {
          String error = getString(R.string.wrong_value);
          Snackbar.make(contentLayout, error, Snackbar.LENGTH_LONG).show();
          break;
        }
        // check min value
        final double minValue = getArguments().getDouble("MIN_VALUE");
        if (retVal < minValue) {
          String error = getString(R.string.min_value_error, String.valueOf(minValue));
          Snackbar.make(contentLayout, error, Snackbar.LENGTH_LONG).show();
          break;
        }
        // check max value
        final double maxValue = getArguments().getDouble("MAX_VALUE");
        if (retVal > maxValue) {
          String error = getString(R.string.max_value_error, String.valueOf(maxValue));
          Snackbar.make(contentLayout, error, Snackbar.LENGTH_LONG).show();
          break;
        }

        // fire value selected event and close
        if (ValueCallback.class.isInstance(getTargetFragment())) {
          ((ValueCallback) getTargetFragment()).onValueSelected(EntityUtils.formatPlain(retVal), getTargetRequestCode());
        }
        // The dialog closes whether or not the target implemented ValueCallback and received the
        // value.
        dismiss();
        break;
      }
      default:
        // Any other clicked view is a keypad button whose tag KeypadAdapter.getView set to its
        // KeypadButton.
        KeypadButton button = (KeypadButton) view.getTag();
        handleButton(button);
    }
  }

  /**
   * Applies one keypad key to the shown text, the two lists and the flags; most keys return early
   * when the text is Infinity, which formatNumber produces for a result too large for a double.
   */
  private void handleButton(KeypadButton button) {
    final String buttonVal = button.getText().toString();
    final String val = inputField.getText().toString();
    final int len = val.length();

    switch (button) {
      case BACKSPACE: {
        // A carried operand shown after an operator cannot be edited.
        if (resetInput) {
          return;
        }
        if ("Infinity".equals(val)) {
          return;
        }

        // Drops the last character; a single character, or a lone minus left over as from -5,
        // becomes 0.
        final CharSequence newValue = val.subSequence(0, len - 1);
        if (len < 2 || "-".equals(newValue)) {
          inputField.setText("0");
        } else {
          inputField.setText(newValue);
        }
        break;
      }
      // Clears only the shown value while the pending lists stay, so 2 + 5 CE 3 = gives 5.
      case CE:
        inputField.setText("0");
        break;

      case PLUS:
      case MINUS:
      case DIV:
      case MULTIPLY:
        final String newVal;
        if ("Infinity".equals(val)) {
          return;
        } else if (resetInput) {
          // if user is changing previous operation - just change it
          if (!inputStack.isEmpty()) {
            // An operator pressed right after another replaces it, because the previous operator
            // is dropped from both lists before the new one is added: 2 + then − leaves 2 −. With
            // empty lists, the shown value is pushed as the first operand instead.
            inputStack.pollLast();
          } else {
            inputStack.add(val);
          }

          if (!operationStack.isEmpty()) {
            operationStack.pollLast();
          } else {
            operationStack.add(val);
          }
        } else {
          // if there is no previous operation - just add value
          if (val.charAt(0) == '-') {
            // Negative operands are parenthesised only in the display list; operationStack keeps
            // the raw text for BigDecimal.
            inputStack.add("(" + val + ")");
          } else {
            inputStack.add(val);
          }
          operationStack.add(val);
        }
        // add operation
        inputStack.add(buttonVal);
        operationStack.add(buttonVal);

        // update display
        updateStackDisplay();
        // Once a second operator arrives, the first operation is folded: typing 2 + 3 × makes the
        // list 2 + 3 ×, calculate returns 5 and leaves 5 ×, and 5 is shown while the expression
        // line still reads 2+3×.
        newVal = calculate(false);
        if (newVal != null) {
          inputField.setText(newVal);
        }
        resetInput = true;
        break;

      case CALCULATE: {
        // if operation stack is empty - keep current value
        if (operationStack.size() == 0) {
          break;
        }

        // The shown value becomes the right operand; after 2 +, pressing equals without typing
        // reuses the shown 2 and gives 4.
        operationStack.add(val);
        newVal = calculate(true);
        if (newVal != null) {
          clearStacks();
          inputField.setText(newVal);
          resetInput = false;
          hasFinalResult = true;
        } else {
          // On failure, such as division by zero, the operand just added is removed so the list is
          // as it was.
          operationStack.pollLast();
        }
        break;
      }
      case CLEAR_ALL:
        // Resets the value and both lists; hasFinalResult makes the next digit replace the 0.
        inputField.setText("0");
        hasFinalResult = true;
        clearStacks();
        break;

      case MS: {
        if ("Infinity".equals(val)) {
          return;
        }

        // check for non-numeric symbols
        double newMemValue = readInputValue();
        if (Double.isNaN(newMemValue)) {
          return;
        }
        memoryValue = newMemValue;
        updateMemoryDisplay();

        hasFinalResult = true;
        break;
      }
      case MC:
        // clear memory
        memoryValue = Double.NaN;
        updateMemoryDisplay();
        break;

      case MR:
        if (Double.isNaN(memoryValue)) {
          break;
        }
        // Recall shows the memory in the same integer-or-decimal form as results.
        inputField.setText(formatNumber(memoryValue));
        updateMemoryDisplay();
        break;

      case M_ADD: {
        if ("Infinity".equals(val)) {
          return;
        }

        // get new value
        double newMemValue = readInputValue();
        if (Double.isNaN(newMemValue)) {
          return;
        }

        // fix NaN to 0
        if (Double.isNaN(memoryValue)) {
          memoryValue = 0;
        }
        memoryValue += newMemValue;
        updateMemoryDisplay();
        hasFinalResult = true;
        break;
      }
      case M_REMOVE: {
        if ("Infinity".equals(val)) {
          return;
        }
        // get new value
        double newMemValue = readInputValue();
        if (Double.isNaN(newMemValue)) {
          return;
        }

        // fix NaN to 0
        if (Double.isNaN(memoryValue)) {
          memoryValue = 0;
        }
        memoryValue -= newMemValue;
        updateMemoryDisplay();
        hasFinalResult = true;
        break;
      }
      case PERCENT:
        if ("Infinity".equals(val)) {
          return;
        }

        final String newValue;
        // Without a pending operation percent gives 0; otherwise it is that percentage of the
        // first operand, so 200 + 10 % shows 200 / 100 × 10 = 20, rounded to 8 significant digits.
        if (operationStack.size() == 0) {
          newValue = "0";
        } else {
          // percent of the first value in the operation stack
          BigDecimal typedValue = new BigDecimal(operationStack.get(0));
          BigDecimal percentValue = new BigDecimal(val);
          newValue = formatNumber(typedValue.divide(new BigDecimal(100)).multiply(percentValue).round(new MathContext(8)).doubleValue());
        }
        inputField.setText(newValue);
        break;
      case SIGN:
        if ("Infinity".equals(val)) {
          return;
        }

        // ignore empty or zero input
        if (len > 0 && !val.equals("0")) {
          if (val.charAt(0) == '-') {
            inputField.setText(val.subSequence(1, len));
          } else {
            inputField.setText(String.format("-%s", val));
          }
        }
        break;
      case DECIMAL_SEP:
        if ("Infinity".equals(val)) {
          return;
        }

        // After an operator or a final result, a decimal point starts a new number 0.; otherwise
        // at most one point is allowed.
        if (hasFinalResult || resetInput) {
          inputField.setText(String.format("0%s", "."));
          hasFinalResult = false;
          resetInput = false;
        } else {
          if (val.contains(".")) {
            return;
          }
          inputField.append(".");
        }
        break;
      default:
        // The text of a digit key is its digit; any other unhandled key does nothing.
        if (Character.isDigit(buttonVal.charAt(0))) {
          // A lone 0, a carried operand or a final result is replaced by the digit instead of
          // extended.
          if (val.equals("0") || resetInput || hasFinalResult) {
            inputField.setText(buttonVal);
            resetInput = false;
            hasFinalResult = false;
          } else {
            // Appends only while fewer than 12 digits are shown, not counting the point and sign,
            // the same 12 as the precision used in calculate; 123456789012 takes no further digit.
            if (inputField.getText().toString().replace(".", "").replace("-", "").length() < 12) {
              inputField.append(buttonVal);
              resetInput = false;
            }
          }
        }
    }
  }

  /**
   * Empties both lists and the expression line; used after equals and clear-all.
   */
  private void clearStacks() {
    inputStack.clear();
    operationStack.clear();
    stackView.setText("");
  }

  /**
   * Joins the display tokens with no separators, so 2, +, (-3) reads 2+(-3).
   */
  private void updateStackDisplay() {
    Iterator<String> it = inputStack.iterator();
    StringBuilder builder = new StringBuilder();
    while (it.hasNext()) {
      builder.append(it.next());
    }
    stackView.setText(builder.toString());
  }

  /**
   * Folds the first operation in operationStack. Mid-chain it needs exactly value, op, value, next
   * op; on equals, exactly value, op, value. Any other size returns null and leaves the list
   * alone.
   */
  private String calculate(boolean isFinished) {
    // if there is not enough data for calculation - return null
    if (!isFinished && operationStack.size() != 4 || isFinished && operationStack.size() != 3) {
      return null;
    }

    final String val1 = operationStack.get(0);
    final String op = operationStack.get(1);
    final String val2 = operationStack.get(2);
    final String rest = isFinished ? null : operationStack.get(3);

    // Results are rounded to 12 significant digits; division first keeps 12 decimal places with
    // half-up rounding, so 1 ÷ 3 gives 0.333333333333.
    MathContext mc = new MathContext(12);
    double result = Double.NaN;
    // Division by zero or an unparsable operand such as Infinity throws inside this block and
    // leaves result NaN; an operator text that matches none of the four keys also leaves NaN.
    try {
      BigDecimal left = new BigDecimal(val1);
      BigDecimal right = new BigDecimal(val2);
      if (op.equals(KeypadButton.DIV.getText())) {
        result = left.divide(right, 12, RoundingMode.HALF_UP).round(mc).doubleValue();
      } else if (op.equals(KeypadButton.MULTIPLY.getText())) {
        result = left.multiply(right).round(mc).doubleValue();
      } else if (op.equals(KeypadButton.PLUS.getText())) {
        result = left.add(right).round(mc).doubleValue();
      } else if (op.equals(KeypadButton.MINUS.getText())) {
        result = left.subtract(right).round(mc).doubleValue();
      }
    } catch (Exception ex) {
      // result stays NaN
    }

    String s = formatNumber(result);
    if (s == null) {
      return null;
    } else {
      // On success the list is reset to the result plus the pending next operator, ready for the
      // following operand.
      operationStack.clear();
      if (!isFinished) {
        operationStack.add(s);
        operationStack.add(rest);
      }
      return s;
    }
  }

  /**
   * Returns null for NaN; a whole number is shown without decimals (5.0 as 5), and any other value
   * through Double.toString (2.5 as 2.5, an overflow as Infinity).
   */
  private String formatNumber(double val) {
    if (Double.isNaN(val)) {
      return null;
    }
    long left = (long) val;
    return left == val ? Long.toString(left) : Double.toString(val);
  }

  /**
   * Reads the shown text as a double, or NaN when EntityUtils does not treat it as a numeric
   * literal.
   */
  private double readInputValue() {
    String val = inputField.getText().toString();
    return EntityUtils.isNumericLiteral(val) ? Double.parseDouble(val) : Double.NaN;
  }

  /**
   * An empty memory shows nothing; otherwise the line reads M = followed by the value.
   */
  private void updateMemoryDisplay() {
    if (Double.isNaN(memoryValue)) {
      memoryView.setText("");
    } else {
      memoryView.setText(String.format("M = %s", formatNumber(memoryValue)));
    }
  }
}
