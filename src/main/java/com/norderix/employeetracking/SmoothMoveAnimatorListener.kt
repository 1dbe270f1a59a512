/*
 * Moves a map marker a little on each animation frame, so the total latitude and longitude change
 * is spread over the animation's run.
 */
package com.norderix.employeetracking

import android.animation.ValueAnimator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.Ref

internal class SmoothMoveAnimatorListener(
    private val previousStep: Ref.FloatRef,
    private val marker: Marker?,
    private val deltaLatitude: Double,
    private val deltaLongitude: Double
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        // previousStep is shared across frames, so only the gain since the last frame is applied.
        // With values running from 0 to 100 the steps add up to the full delta; frames at 40 and
        // then 65 move 25% of it.
        val deltaStep = (animation?.animatedValue as Float) - previousStep.element
        previousStep.element = animation.animatedValue as Float

        val newLatitude = ((marker?.position?.latitude)?.plus(
            deltaLatitude * deltaStep * 1.0 / 100)
                )
        val newLongitude = ((marker?.position?.longitude)?.plus(
            deltaLongitude * deltaStep * 1.0 / 100)
                )

        marker?.position = LatLng(newLatitude!!, newLongitude!!)
    }
}
