/*
 * An AutoCompleteTextView that shows suggestions even with no text and never copies a chosen
 * suggestion into the field. The Back key works in two steps. The first press hides the soft
 * keyboard, and a following press closes an open suggestion list. Otherwise Back goes on to the
 * normal handling.
 */
package com.garsavex.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

public class NodeIndexAutoCompleteTextView extends AutoCompleteTextView {

    Context mContext;
    String mTypedText;
    boolean keyboardHiddenAfterBackButtonPress;

    public NodeIndexAutoCompleteTextView(Context context) {
        super(context);
        this.mContext = context;
    }

    public NodeIndexAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public NodeIndexAutoCompleteTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true lets filtering run for any text length, including empty.
        return true;
    }

    /**
     * The empty body means picking a suggestion leaves the typed text unchanged.
     */
    @Override
    protected void replaceText(CharSequence text) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore,
            int lengthAfter) {
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Filters the current text as soon as the field gains focus, so suggestions appear
            // without typing.
            performFiltering(getText(), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch can bring the keyboard back, so it resets the two-step Back handling.
        keyboardHiddenAfterBackButtonPress = false;
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode()
                    && (keyboardHiddenAfterBackButtonPress == false || isPopupShowing())) {
                if (keyboardHiddenAfterBackButtonPress == false) {
                    InputMethodManager mgr = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(getWindowToken(), 0);
                    keyboardHiddenAfterBackButtonPress = true;
                } else {
                    dismissDropDown();
                }
                return true;
            }
            // Any other key press, or Back with the keyboard already hidden and no list showing,
            // resets the flag and passes the key on.
            keyboardHiddenAfterBackButtonPress = false;
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
