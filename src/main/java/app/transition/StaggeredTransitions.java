/*
 * Starts a delayed explode transition on a view group and pushes back each changed child's start
 * by an amount taken from its view ID, so the children begin one after another rather than
 * together. An anonymous CircularPropagation computes the delay by keeping its base delay and
 * adding to it.
 */
package app.transition;

import android.view.View;
import android.view.ViewGroup;

import androidx.transition.CircularPropagation;
import androidx.transition.Explode;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionValues;

public abstract class StaggeredTransitions
{
    /******************************************************************************************/

    /**
     * Applies staggered delays to child views' animations based on their ID
     * so they don't all start at once.
     */

    public static void applyStaggered
    (
        final ViewGroup sceneRoot
    )
    {
        Transition staggeredTrans = new Explode();
        staggeredTrans.setPropagation(new CircularPropagation()
        {
            @Override
            public long getStartDelay
            (
                final ViewGroup      sceneRoot,
                final Transition     transition,
                final TransitionValues startValues,
                final TransitionValues endValues
            )
            {
                long delay = super.getStartDelay(sceneRoot, transition, startValues, endValues);

                // Views whose base delay is 0 keep it, so only views the propagation already
                // delays get the extra stagger.
                if (delay != 0)
                {
                    // Choose which side's view supplies the ID used for the stagger

                    TransitionValues values = (endValues != null
                            && getViewVisibility(startValues) != View.VISIBLE)
                        ? endValues
                        : startValues;

                    final int VAL_STAGGER_MS     = 30;
                    final int VAL_STAGGER_OFFSET = 0;

                    // Bits 16 to 23 of the ID pick 0 to 255 steps of 30 ms, so ID 0x7F0A1234 gives
                    // 0x0A, which is 10 steps or 300 ms more. A view with no ID (-1) gives 255
                    // steps, or 7650 ms.
                    delay += ((values.view.getId() >> 16 & 0xFF) * VAL_STAGGER_MS
                        + VAL_STAGGER_OFFSET);
                }

                return delay;
            }
        });

        // Only hierarchy changes made under sceneRoot after this call and before the next frame
        // are animated.
        TransitionManager.beginDelayedTransition(sceneRoot, staggeredTrans);
    }

    /******************************************************************************************/
}
