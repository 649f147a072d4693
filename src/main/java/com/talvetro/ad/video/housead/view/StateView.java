/*
 * Builds a clickable image whose picture follows its pressed state, using a StateListDrawable.
 */
package com.talvetro.ad.video.housead.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

/**
 * An image button that shows one drawable normally and another while pressed.
 */
public class StateView extends ImageView {

    public StateView(Context context) {
        super(context);
        // The view must be clickable, or touches never set the pressed state that the drawable
        // switches on.
        setClickable(true);
    }

    public void setViewStates(Drawable normal, Drawable pressed) {
        StateListDrawable states = new StateListDrawable();
        if (pressed != null) {
            states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        }
        // The empty state set matches every state, so it is added after the pressed entry, because
        // the first matching entry wins.
        if (normal != null) {
            states.addState(new int[0], normal);
        }
        setImageDrawable(states);
    }
}
