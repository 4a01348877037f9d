/*
 * Turns a touch sequence on a view into a swipe direction: ACTION_DOWN records the start point and
 * ACTION_UP compares it with the end point, calling the listener for that direction when the
 * movement exceeds a fixed distance. Horizontal movement is checked first, so a diagonal swipe
 * long enough on both axes reports only left or right. Each direction starts with a listener that
 * just logs it; only the left and right listeners can be replaced.
 */
package app.game;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Usage:
 * SwipeDetector swipeDetector = new SwipeDetector(this);
 * activityViewFlipper.setOnTouchListener(swipeDetector);
 * swipeDetector.setLeftListener(swipeListener);
 */
public class SwipeDetector implements View.OnTouchListener {

    private final SwipeListener defaultListener = SwipeDetector::logSwipe;
    private SwipeListener leftListener = defaultListener;
    private SwipeListener rightListener = defaultListener;
    private SwipeListener downListener = defaultListener;
    /**
     * upListener is initialised from downListener, which at that point holds defaultListener, so
     * both log by default.
     */
    private SwipeListener upListener = downListener;

    final int minSwipeDistance;

    private float downX, downY;

    public interface SwipeListener {

        void onSwipe(SwipeDirection swipeDirection);

    }

    public enum SwipeDirection {
        LEFT, RIGHT, UP, DOWN
    }

    private static void logSwipe(final SwipeDirection swipeDirection) {
        Log.i("ActivitySwipeDetector", swipeDirection.name());
    }

    public void setRightListener(final SwipeListener rightListener) {
        this.rightListener = rightListener;
    }

    public void setLeftListener(final SwipeListener leftListener) {
        this.leftListener = leftListener;
    }

    public SwipeDetector(final Activity activity) {
        // The minimum distance is 100 dp in pixels: at densityDpi 480, 100 * 480 / 160 gives 300
        // pixels.
        minSwipeDistance = (int) ((100 * activity.getResources().getDisplayMetrics().densityDpi) / 160f);
    }

    public boolean onTouch(final View view, final MotionEvent motionEvent) {

        final int action = motionEvent.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                float upX = motionEvent.getX();
                float upY = motionEvent.getY();

                // Start minus end, so a negative delta means the finger moved right or down: down
                // at x 500 and up at x 900 gives -400, a right swipe when the minimum is 300.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // horizontal swipe
                if (Math.abs(deltaX) > minSwipeDistance) {
                    if (deltaX < 0) {
                        rightListener.onSwipe(SwipeDirection.RIGHT);
                        return true;
                    }
                    if (deltaX > 0) {
                        leftListener.onSwipe(SwipeDirection.LEFT);
                        return true;
                    }
                } else {
                    Log.i("ActivitySwipeDetector", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + minSwipeDistance);
                }
                //vertical swipe
                if (Math.abs(deltaY) > minSwipeDistance) {
                    if (deltaY < 0) {
                        downListener.onSwipe(SwipeDirection.DOWN);
                        return true;
                    }
                    if (deltaY > 0) {
                        upListener.onSwipe(SwipeDirection.UP);
                        return true;
                    }
                } else {
                    Log.i("ActivitySwipeDetector", "Swipe was only " + Math.abs(deltaY) + " long, need at least " + minSwipeDistance);
                    // When neither axis passes the minimum the gesture is still consumed,
                    // returning true without calling any listener.
                    return true;
                }

                return true;
            }
        }

        // Other actions, such as moves, return false, so the view's own touch handling still
        // receives them.
        return false;
    }

}
