package com.calratec.imagefinder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import d.h.l.t;
import d.h.l.x;

// Moves the child up while a snackbar is shown and back down when it goes away.
public final class MoveUpBehavior extends CoordinatorLayout.c<View> {
    public MoveUpBehavior() {
    }
    public MoveUpBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean e(CoordinatorLayout parent, View child, View dependency) {
        // Only snackbar layouts count as dependencies; other sibling views never move the child.
        return dependency instanceof Snackbar.SnackbarLayout;
    }
    @Override
    public boolean h(CoordinatorLayout parent, View child, View dependency) {
        // min keeps the value at zero or below, so the child only ever moves up. For example, a
        // dependency height of 48 with G at 0 gives -48.
        t.z0(child, Math.min(0.0f, t.G(dependency) - ((float) dependency.getHeight())));
        return true;
    }
    @Override
    public void i(CoordinatorLayout parent, View child, View dependency) {
        // Once the snackbar is removed, the child is animated back to 0 rather than jumping there.
        x viewPropertyAnimator = t.c(child);
        viewPropertyAnimator.k(0.0f);
        viewPropertyAnimator.j();
    }
}
