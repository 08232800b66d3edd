/*
 * A ScrollView that catches an IllegalArgumentException thrown by the normal touch handling
 * instead of letting it propagate.
 */
package com.garsavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class GalleryScrollView extends ScrollView {
    
    public GalleryScrollView(Context p_context) {
        super(p_context);
    }

    public GalleryScrollView(Context p_context, AttributeSet p_attrSet) {
        super(p_context, p_attrSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        }
        catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        
        // Reached only after that exception, and false reports the event as not handled.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
