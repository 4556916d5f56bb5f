/*
 * Turns button clicks, long presses and hardware key events on the calculator into calls on the
 * Logic handler. setHandler must run before any event arrives, because every path uses mHandler.
 * The delete, equals and clear buttons map to fixed actions, and other buttons insert their label.
 * Key events are consumed or passed on according to their key code and action.
 */
package com.evveza.calculator;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

class EventListener implements View.OnKeyListener, View.OnClickListener,
        View.OnLongClickListener {

    Logic mHandler;
    ViewPager mPager;

    void setHandler(Logic handler, ViewPager pager) {
        mHandler = handler;
        mPager = pager;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.del:
            mHandler.onDelete();
            break;
        case R.id.equal:
            mHandler.onEnter();
            break;
        case R.id.clear:
            mHandler.onClear();
            break;
        default:
            if (v instanceof Button) {
                String s = ((Button) v).getText().toString();
                // A label of two or more characters gets an opening parenthesis, so "ln" is
                // inserted as "ln(" while "7" stays "7".
                if (s.length() >= 2) {
                    s += "(";
                }
                mHandler.insert(s);

                // Inserting from the second pager page switches back to the first page; a null
                // pager skips this.
                if (mPager != null && mPager.getCurrentItem() == 1) {
                    mPager.setCurrentItem(0);
                }

            }
            break;
        }
    }

    public boolean onLongClick(View v) {
        int id = v.getId();
        switch (id) {
        // Returning true consumes the long press on delete, which clears the whole input; long
        // presses on any other view return false.
        case R.id.del:
            mHandler.onClear();
            return true;
        }
        return false;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int action = event.getAction();
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // FYI keyCode is wrong for KeyEvent.ACTION_MULTIPLE
            // action values, so you can't check for left or right here.
            consumed = mHandler
                    .eatHorizontalMove(keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
        }
        // If they rotate the trackball on the calculator,
        // consume the first event and ignore all other trackball
        // events until the up event.
        else if (action == KeyEvent.ACTION_MULTIPLE
                && keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            // The event is consumed but no action is taken.
            consumed = true;
        }
        // On QWERTY keyboards, does user use '=' on non-shifted
        // keypress?
        else if (event.getUnicodeChar() == '=') {
            consumed = true;
            // Both the down and up events are consumed, but the action runs only on up, so one
            // keystroke triggers it once.
            if (action == KeyEvent.ACTION_UP) {
                mHandler.onEnter();
            }
        } else {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                consumed = true;
                if (action == KeyEvent.ACTION_UP) {
                    mHandler.onUp();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                consumed = true;
                if (action == KeyEvent.ACTION_UP) {
                    mHandler.onDown();
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                consumed = true;
                if (action == KeyEvent.ACTION_UP) {
                    mHandler.onEnter();
                }
                break;

            default: {
                // Printing keys are left unconsumed so the view still handles the character;
                // onTextChanged is called on key up.
                if (event.isPrintingKey() && (action == KeyEvent.ACTION_UP)) {
                    mHandler.onTextChanged();
                }
                break;
            }
            }
        }
        return consumed;
    }
}
