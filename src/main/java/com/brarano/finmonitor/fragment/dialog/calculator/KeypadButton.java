package com.brarano.finmonitor.fragment.dialog.calculator;

/**
 * The keys of the calculator keypad: the text shown on each key and its category.
 */
public enum KeypadButton {
    /**
     * Each key carries the label drawn on it and the category that groups it with similar keys.
     */
    MC("MC", KeypadButtonCategory.MEMORYBUFFER),
    MR("MR", KeypadButtonCategory.MEMORYBUFFER),
    MS("MS", KeypadButtonCategory.MEMORYBUFFER),
    M_ADD("M+", KeypadButtonCategory.MEMORYBUFFER),
    M_REMOVE("M-", KeypadButtonCategory.MEMORYBUFFER),
    /**
     * Labels given as Unicode escapes: the erase-to-the-left sign, plus-minus, multiplication sign
     * and division sign.
     */
    BACKSPACE("\u232B", KeypadButtonCategory.CLEAR),
    CE("CE", KeypadButtonCategory.CLEAR),
    CLEAR_ALL("C", KeypadButtonCategory.CLEAR),
    ZERO("0", KeypadButtonCategory.NUMBER),
    ONE("1", KeypadButtonCategory.NUMBER),
    TWO("2", KeypadButtonCategory.NUMBER),
    THREE("3", KeypadButtonCategory.NUMBER),
    FOUR("4", KeypadButtonCategory.NUMBER),
    FIVE("5", KeypadButtonCategory.NUMBER),
    SIX("6", KeypadButtonCategory.NUMBER),
    SEVEN("7", KeypadButtonCategory.NUMBER),
    EIGHT("8", KeypadButtonCategory.NUMBER),
    NINE("9", KeypadButtonCategory.NUMBER),
    /**
     * The decimal point is in the NUMBER category with the digits, not among the operators.
     */
    DECIMAL_SEP(".", KeypadButtonCategory.NUMBER),
    /**
     * The sign key is the only one in the OTHER category.
     */
    SIGN("\u00B1", KeypadButtonCategory.OTHER),
    PLUS("+", KeypadButtonCategory.OPERATOR),
    MINUS("-", KeypadButtonCategory.OPERATOR),
    MULTIPLY("\u00D7", KeypadButtonCategory.OPERATOR),
    DIV("\u00F7", KeypadButtonCategory.OPERATOR),
    /**
     * Percent counts as an operator here.
     */
    PERCENT("%", KeypadButtonCategory.OPERATOR),
    CALCULATE("=", KeypadButtonCategory.RESULT);

    private final String text;
    private final KeypadButtonCategory category;

    KeypadButton(String text, KeypadButtonCategory category) {
        this.text = text;
        this.category = category;
    }

    public String getText() {
        return text;
    }

    public KeypadButtonCategory getCategory() {
        return category;
    }
}
