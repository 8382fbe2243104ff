package com.calratec.imagefinder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import androidx.core.view.ViewCompat;

// Moves the child up while a snackbar is shown and back down when it goes away.
public final class MoveUpBehavior extends CoordinatorLayout.Behavior<View> {
    public MoveUpBehavior() {
    }
    public MoveUpBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Only snackbar layouts count as dependencies; other sibling views never move the child.
        return dependency instanceof Snackbar.SnackbarLayout;
    }
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // min keeps the value at zero or below, so the child only ever moves up. For example, a
        // dependency height of 48 with getTranslationY at 0 gives -48.
        ViewCompat.setTranslationY(child, Math.min(0.0f, ViewCompat.getTranslationY(dependency) - dependency.getHeight()));
        return true;
    }
    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        // Once the snackbar is removed, the child is animated back to 0 rather than jumping there.
        ViewCompat.animate(child).translationY(0.0f).start();
    }
}
