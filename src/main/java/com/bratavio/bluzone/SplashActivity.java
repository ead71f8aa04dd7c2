/*
 * Decides where the app starts once the splash window gets focus. A signed-in user goes straight
 * to MainActivity. Otherwise the logo animates from its layout position into the area above the
 * spacer, and the end of that animation opens SignInActivity. Each target is started, this
 * activity is finished, and a fade-out plays.
 */
package com.bratavio.bluzone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bratavio.sdk.cloud.User;

public class SplashActivity extends Activity {
    ImageView mImageView;
    private ConstraintLayout mConstraintLayout;
    /**
     * Working copy of the layout's constraints; the animation edits it and applies it back to the
     * layout.
     */
    private ConstraintSet mApplyConstraintSet = new ConstraintSet();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mImageView = findViewById(R.id.splash_logo);
        mConstraintLayout = findViewById(R.id.constraintLayout);
        // Cloned after setContentView so the copy starts from the inflated layout's constraints.
        mApplyConstraintSet.clone(mConstraintLayout);
    }

    private void transitionToActivity(Class activityClass) {
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
        finish();
        // No enter animation; the splash screen fades out.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus gain, not only the first.
        if (hasFocus) {
            if (User.getCurrentUser() != null) { // Skip the animated splash screen
                transitionToActivity(MainActivity.class);
            } else {
                Transition  transition = new ChangeBounds();
                // This interpolator pulls back slightly, then overshoots past the end before
                // settling.
                transition.setInterpolator(new AnticipateOvershootInterpolator(4.0f, 1.0f));
                transition.setDuration(700);
                transition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(@NonNull Transition transition) {

                    }

                    @Override
                    public void onTransitionEnd(@NonNull Transition transition) {
                        // Sign-in opens only when the animation ends; the cancel callback is
                        // empty.
                        transitionToActivity(SignInActivity.class);
                    }

                    @Override
                    public void onTransitionCancel(@NonNull Transition transition) {

                    }

                    @Override
                    public void onTransitionPause(@NonNull Transition transition) {

                    }

                    @Override
                    public void onTransitionResume(@NonNull Transition transition) {

                    }
                });


                // Must come before applyTo: the transition records the current bounds here and
                // animates to the bounds the new constraints produce.
                TransitionManager.beginDelayedTransition(mConstraintLayout, transition);
                // Stretches the logo across the parent with 16-pixel side margins, between the
                // parent's top and the spacer's top.
                mApplyConstraintSet.connect(R.id.splash_logo, ConstraintSet.LEFT, R.id.constraintLayout, ConstraintSet.LEFT, 16);
                mApplyConstraintSet.connect(R.id.splash_logo, ConstraintSet.RIGHT, R.id.constraintLayout, ConstraintSet.RIGHT, 16);
                mApplyConstraintSet.connect(R.id.splash_logo, ConstraintSet.TOP, R.id.constraintLayout, ConstraintSet.TOP, 0);
                mApplyConstraintSet.connect(R.id.splash_logo, ConstraintSet.BOTTOM, R.id.spacer, ConstraintSet.TOP, 0);
                mApplyConstraintSet.applyTo(mConstraintLayout);
            }
        }
    }
}
