/*
 * Tracks one current State and the elapsedRealtime at which it was entered. isState and
 * isStateSatisfied first validate: if the state reports itself invalid for its entry time, the
 * machine moves to the state's fallback. moveTo notifies the optional listener with (old, new)
 * before switching and resets the entry time. Validation applies one fallback step per query; the
 * fallback is checked on the next query.
 */
package app.util;

import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

public class SimpleStateMachine
{
    /**
     * isValid receives the entry time in elapsedRealtime milliseconds, so timed states can compare
     * it with SystemClock. getFallback must return a State, or the cast in validateState throws
     * ClassCastException.
     */
    public interface State{
        boolean isValid(final long enteredAt);
        Object getFallback();
    }

    private State state;
    private long enteredAt;
    /**
     * Receives the previous state first and the new state second; may be null.
     */
    private final BiConsumer listener;
    private boolean debugEnabled;

    public SimpleStateMachine(@NonNull final State initialState, @Nullable final BiConsumer listener)
    {
        enteredAt = SystemClock.elapsedRealtime();
        debugEnabled = false;
        state = initialState;
        this.listener = listener;
    }

    private void validateState()
    {
        if(!state.isValid(enteredAt)){
            if(debugEnabled) {
                Log.d("SimpleFSM", "validate: - " + state + " invalid");
            }
            moveTo((State)state.getFallback());
        }
    }

    public boolean isState(@NonNull final State value)
    {
        validateState();
        return state == value;
    }

    public boolean isStateSatisfied(@NonNull final State value, @NonNull final BooleanSupplier predicate)
    {
        validateState();
        return state == value && predicate.getAsBoolean();
    }

    /**
     * The listener runs before the state changes; moving to the current state still notifies the
     * listener and restarts the entry time.
     */
    public void moveTo(@NonNull final State newState)
    {
        if(debugEnabled) {
            Log.d("SimpleFSM", "moveTo: - " + newState + " from " + state);
        }
        if(null != listener) {
            listener.accept(state, newState);
        }
        state = newState;
        enteredAt = SystemClock.elapsedRealtime();
    }

    public void setDebugEnabled(boolean value) { debugEnabled = value; }
}
