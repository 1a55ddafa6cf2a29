/*
 * Bottom-sheet behavior that stops intercepting move touches while a dragging flag is off. All
 * other actions, and every event once the flag is on, go to the standard behavior. The flag is
 * read and written through package-private accessors.
 */
package com.lorlalor.radyokulesi.fragment.nowplaying;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetBehaviorWithDisabledState<V extends View> extends BottomSheetBehavior<V> {
    /**
     * Starts false, so move events are not intercepted until setDraggingEnabled(true) is called.
     */
    private boolean draggingEnabled = false;

    public BottomSheetBehaviorWithDisabledState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean getDraggingEnabled() {
        return draggingEnabled;
    }

    void setDraggingEnabled(boolean draggingEnabled) {
        this.draggingEnabled = draggingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Ignore move events while dragging is disabled
        if (!draggingEnabled && event.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }

        return super.onInterceptTouchEvent(parent, child, event);
    }
}
