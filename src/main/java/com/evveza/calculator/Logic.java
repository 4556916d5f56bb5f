package com.evveza.calculator;

import android.text.Editable;
import android.widget.EditText;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.operator.Operator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;

/**
 * Edits the expression shown in the display, evaluates it and keeps the history of evaluated
 * expressions.
 */
class Logic {

    /** Significant digits of a shown result; more would show binary rounding noise. */
    private static final MathContext RESULT_PRECISION = new MathContext(12);

    /** Postfix factorial, bound tighter than "^" so 2^3! is 2^6. */
    private static final Operator FACTORIAL = new Operator("!", 1, true,
            Operator.PRECEDENCE_POWER + 1) {
        @Override
        public double apply(double... args) {
            double n = args[0];
            // 170! is the largest factorial a double holds.
            if (n < 0 || n != Math.floor(n) || n > 170) {
                throw new IllegalArgumentException("factorial of " + n);
            }
            double result = 1;
            for (int i = 2; i <= n; i++) {
                result *= i;
            }
            return result;
        }
    };

    private enum State {
        INPUT, RESULT, ERROR
    }

    private final EditText mDisplay;
    private final String mErrorText;
    private final ArrayList<String> mHistory = new ArrayList<String>();
    /** Position in the history; equal to its size while the display holds the current input. */
    private int mHistoryIndex = 0;
    /** The input that was in the display before walking up into the history. */
    private String mCurrentInput = "";
    private State mState = State.INPUT;

    Logic(EditText display) {
        mDisplay = display;
        mErrorText = display.getContext().getString(R.string.error);
    }

    /**
     * Replaces the selection (or inserts at the cursor) with the given text. An error shown is
     * replaced; a result shown is continued.
     */
    void insert(String delta) {
        if (mState == State.ERROR) {
            setText("");
        }
        mState = State.INPUT;
        Editable text = mDisplay.getText();
        int[] selection = getSelection();
        int start = selection[0];
        int end = selection[1];
        text.replace(start, end, delta);
        mDisplay.setSelection(start + delta.length());
    }

    /**
     * Deletes the selection or the one character before the cursor; an error shown is cleared.
     */
    void onDelete() {
        if (mState == State.ERROR) {
            onClear();
            return;
        }
        mState = State.INPUT;
        Editable text = mDisplay.getText();
        int[] selection = getSelection();
        int start = selection[0];
        int end = selection[1];
        if (start == end && start > 0) {
            start--;
        }
        if (start < end) {
            text.delete(start, end);
            mDisplay.setSelection(start);
        }
    }

    void onClear() {
        setText("");
        mState = State.INPUT;
        mHistoryIndex = mHistory.size();
    }

    /**
     * Evaluates the display's expression, adds it to the history and shows the result, or the
     * error text when the expression cannot be evaluated.
     */
    void onEnter() {
        String expression = mDisplay.getText().toString();
        if (mState != State.INPUT || expression.length() == 0) {
            return;
        }
        if (mHistory.isEmpty() || !mHistory.get(mHistory.size() - 1).equals(expression)) {
            mHistory.add(expression);
        }
        mHistoryIndex = mHistory.size();
        mCurrentInput = "";

        String result = evaluate(expression);
        if (result == null) {
            setText(mErrorText);
            mState = State.ERROR;
        } else {
            setText(result);
            mState = State.RESULT;
        }
    }

    /**
     * Eats a left or right move only at that end of the display, so the focus stays there; elsewhere
     * the display moves its cursor itself.
     */
    boolean eatHorizontalMove(boolean left) {
        int position = mDisplay.getSelectionEnd();
        return left ? position <= 0 : position >= mDisplay.length();
    }

    /**
     * Shows the previous (older) expression of the history.
     */
    void onUp() {
        if (mHistoryIndex > 0) {
            if (mHistoryIndex == mHistory.size()) {
                mCurrentInput = mState == State.INPUT ? mDisplay.getText().toString() : "";
            }
            mHistoryIndex--;
            setText(mHistory.get(mHistoryIndex));
            mState = State.INPUT;
        }
    }

    /**
     * Shows the next (newer) expression of the history, then the input it was left from.
     */
    void onDown() {
        if (mHistoryIndex < mHistory.size()) {
            mHistoryIndex++;
            setText(mHistoryIndex == mHistory.size()
                    ? mCurrentInput : mHistory.get(mHistoryIndex));
            mState = State.INPUT;
        }
    }

    /**
     * A key was typed into the display: the input goes on from what is shown, without the error
     * text if one was shown.
     */
    void onTextChanged() {
        if (mState == State.ERROR) {
            setText(mDisplay.getText().toString().replace(mErrorText, ""));
        }
        mState = State.INPUT;
    }

    /**
     * Returns the formatted value of the expression, or null when it is not valid.
     */
    private static String evaluate(String expression) {
        // The buttons' labels, mapped to what exp4j reads; "log" becomes "log10" before "ln"
        // becomes exp4j's natural "log". The constants are bracketed so "2e3" is 2·e·3.
        String mapped = expression
                .replace('×', '*')
                .replace('÷', '/')
                .replace('−', '-')
                .replace("π", "(pi)")
                .replace("e", "(e)")
                .replace("√", "sqrt")
                .replace("log", "log10")
                .replace("ln", "log");
        double value;
        try {
            value = new ExpressionBuilder(mapped).operator(FACTORIAL).build().evaluate();
        } catch (RuntimeException e) {
            return null;
        }
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return null;
        }
        BigDecimal rounded = new BigDecimal(value).round(RESULT_PRECISION).stripTrailingZeros();
        double magnitude = Math.abs(value);
        if (magnitude >= 1e15 || (magnitude != 0 && magnitude < 1e-9)) {
            return rounded.toString();
        }
        return rounded.toPlainString();
    }

    /**
     * Sets the display's text with the cursor at its end.
     */
    private void setText(String text) {
        mDisplay.setText(text);
        mDisplay.setSelection(text.length());
    }

    /**
     * The selection as {start, end}, start first; with none, both at the end of the text.
     */
    private int[] getSelection() {
        int start = mDisplay.getSelectionStart();
        int end = mDisplay.getSelectionEnd();
        if (start < 0 || end < 0) {
            return new int[] {mDisplay.length(), mDisplay.length()};
        }
        return new int[] {Math.min(start, end), Math.max(start, end)};
    }
}
