package app.transition;

import android.view.ViewGroup;

import androidx.transition.c_2;
import androidx.transition.d_2;
import androidx.transition.m_2;
import androidx.transition.v_2;
import androidx.transition.z_2;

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
        // CHANGES_TIMESTAMP is read once per call, before the transition is built.
        final long CHANGES_TIMESTAMP = System.currentTimeMillis();

        m_2 staggeredTrans = new d_2();
        staggeredTrans.h0(new c_2()
        {
            @Override
            public long c
            (
                final ViewGroup      sceneRoot,
                final m_2            transition,
                final z_2 startValues,
                final z_2   endValues
            )
            {
                // Start from the delay the base propagation computes for this view.
                long delay = super.c(sceneRoot, transition, startValues, endValues);

                // A zero base delay is left at zero, so those views get no stagger.
                if (delay != 0)
                {
                    // Choose which side's view supplies the ID used for the stagger

                    z_2 values = (endValues != null && e(startValues) != 0)
                        ? endValues
                        : startValues;

                    final int VAL_STAGGER_MS     = 30;
                    final int VAL_STAGGER_OFFSET = 0;

                    // Bits 16 to 23 of the view ID, times 30 ms. For ID 0x7F0A0012 that is 0x0A =
                    // 10, so 300 ms is added.
                    delay += ((values.b.getId() >> 16 & 0xFF) * VAL_STAGGER_MS
                        + VAL_STAGGER_OFFSET);
                }

                return delay;
            }
        });

        v_2.b(sceneRoot, staggeredTrans);
    }

    /******************************************************************************************/
}
