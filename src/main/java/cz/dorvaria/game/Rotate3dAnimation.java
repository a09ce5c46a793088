/*
 * Builds, for each frame, a matrix that turns the view about its vertical axis, shrinks it with
 * its distance and keeps (centerX, centerY) in place. The constructor only stores the parameters;
 * Android's animation framework calls applyTransformation with a time from 0 to 1 and draws the
 * view through the frame's matrix.
 */
package cz.dorvaria.game;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through (centerX, centerY), from fromDegrees to toDegrees.
 * The view is moved depthZ away from the camera: more and more while turning when reverse is set,
 * otherwise it starts at depthZ and comes back.
 */
public class Rotate3dAnimation extends Animation {
	/** The eye's distance from the screen, android.graphics.Camera's default: 8 inches of 72 pixels. */
	private static final float EYE = 576f;

	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	/**
	 * The matrix turns the view by the angle reached at interpolatedTime, pushes it depth away and
	 * projects it in perspective from EYE, about the centre (centerX, centerY).
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The angle runs linearly with interpolatedTime: from 0 to 90 degrees, time 0.5 gives 45.
		final double radians = Math.toRadians(mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime);
		// With depthZ 300 at time 0.25 the depth is 75 when reverse is set and 225 otherwise.
		final float depth = mDepthZ * (mReverse ? interpolatedTime : 1.0f - interpolatedTime);
		// The transformation's own matrix is filled in place, and setValues overwrites all of it.
		// Its last entry divides every coordinate: at angle 0 with depth equal to EYE it is 2, so
		// the view is drawn at half size.
		final Matrix matrix = t.getMatrix();

		// turned about the vertical axis, pushed depth away and seen in perspective from EYE
		matrix.setValues(new float[] { (float) Math.cos(radians), 0, 0, 0, 1, 0, (float) -Math.sin(radians) / EYE, 0, (EYE + depth) / EYE });

		// rotate about the centre instead of the top left corner
		matrix.preTranslate(-mCenterX, -mCenterY);
		// preTranslate acts before the turn and postTranslate after it, so (centerX, centerY) maps
		// back onto itself.
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
