/*
 * Animates a Circle's angle by linear interpolation from the angle it had when the animation was
 * built to newAngle, redrawing it on every frame.
 */
package com.galrerex.gait.Managers;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a Circle's angle from where it stands to newAngle over the animation's duration.
 */
public class CircleAngleAnimation extends Animation {

    private final Circle circle;
    private final float oldAngle;
    private final float newAngle;

    public CircleAngleAnimation(Circle circle, float newAngle) {
        this.circle = circle;
        // The start angle is read here, not when the animation starts, so building the animation
        // well before starting it animates from that earlier angle.
        this.oldAngle = circle.getAngle();
        this.newAngle = newAngle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // With oldAngle 0, newAngle 180 and interpolatedTime 0.5, the angle is set to 0 + 180 *
        // 0.5 = 90.
        circle.setAngle(oldAngle + (newAngle - oldAngle) * interpolatedTime);
        circle.invalidate();
    }
}
