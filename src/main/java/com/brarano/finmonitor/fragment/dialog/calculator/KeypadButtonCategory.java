/*
 * Lists the kinds of calculator keypad buttons, from memory buffer to result.
 */
package com.brarano.finmonitor.fragment.dialog.calculator;

public enum KeypadButtonCategory {
    MEMORYBUFFER, NUMBER, OPERATOR, DUMMY, CLEAR, RESULT, OTHER
}
