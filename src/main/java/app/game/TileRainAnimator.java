/*
 * start builds twelve tile views inside the container and posts a task that drops one pooled tile
 * per second, while each finished animation returns its tile to the pool; stop cancels the task
 * and removes the views, so a later start rebuilds them. The pool is a stack held in activeTiles
 * with availableCount as its size. The start-position index nextSlot is static, so every instance
 * shares it.
 */
package app.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvorio.mahjong.R;

import java.util.Random;

/**
 * Shows tiles falling from the top to the bottom of the screen, drifting sideways and rotating.
 * A fixed pool of tile views is reused: one free tile is dropped every second and returns
 * to the pool when its animation ends.
 */

public final class TileRainAnimator {

    private static int nextSlot = 0;

    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    private final ImageView[] tiles = new ImageView[12];
    private final ImageView[] activeTiles = new ImageView[12];
    private int[] tileDrawableIds;
    private int availableCount;
    private final FrameLayout container;
    private final View anchor;
    private final Random random;

    // horizontal start positions as percentage of the screen width
    private final int[] xPercents = {75, 15, 35, 95, 45, 55, 65, 5, 85, 25};

    final int screenWidth;
    final int screenHeight;

    private boolean running = false;

    public TileRainAnimator(final Activity activity, final FrameLayout tileRainContainer, final View anchor) {
        this.container = tileRainContainer;
        this.anchor = anchor;
        random = new Random();
        final WindowManager windowManager = activity.getWindowManager();
        final Display     display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    private void createTiles(final Context context) {
        final TypedArray drawables = context.getResources().obtainTypedArray(R.array.mj_tile_list);
        tileDrawableIds = new int[drawables.length()];
        for (int index = 0; index < tileDrawableIds.length; index++) {
            tileDrawableIds[index] = drawables.getResourceId(index, 0);
        }
        drawables.recycle();
        for (int i = 0; i < 12; i++) {

            final ImageView imageView = new ImageView(context);
            // Each tile picks a random face once, at creation, and keeps that image for every
            // drop.
            imageView.setImageResource(tileDrawableIds[random.nextInt(tileDrawableIds.length)]);
            imageView.setVisibility(View.INVISIBLE);

            final FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            // Inserting at the anchor's index places each tile before the anchor, so the anchor is
            // drawn on top of the falling tiles.
            container.addView(imageView, container.indexOfChild(anchor), layoutParams);

            tiles[i] = imageView;
        }

    }

    private void dropTile(final ImageView imageView) {
        // Duration scales with screen height: 2400 pixels at a ydpi of 400 is 6 whole inches,
        // giving 15000 ms plus up to 2999 ms of random extra.
        final int screenHeightInches = (int) (screenHeight / displayMetrics.ydpi);
        final long duration = (screenHeightInches * 2500) + random.nextInt(3000);

        // Integer arithmetic runs before the float conversion: width 1080 at 75 percent gives 810
        // pixels.
        final float startX = (screenWidth * xPercents[nextSlot]) / 100;
        if (++nextSlot >= xPercents.length) nextSlot = 0;

        imageView.setX(startX);
        // Starting at minus the view's height puts the tile just above the top edge before it
        // falls to screenHeight.
        imageView.setY(-imageView.getHeight());
        imageView.setAlpha(1f);
        imageView.setVisibility(View.VISIBLE);
        imageView.animate().y(screenHeight).translationXBy(random.nextInt(300) - 150).rotationYBy(random.nextInt(300) + 550).alpha(.4f)
            .setDuration(duration).setListener(new AnimatorListenerAdapter() {
            private void returnToPool(final ImageView view) {
                // The cap keeps the pool index inside the twelve-slot array.
                if (availableCount < 12) {
                    activeTiles[availableCount++] = view;
                }
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Returning to the pool is posted to the view's message queue rather than done
                // inside the animation callback.
                imageView.post(() -> returnToPool(imageView));
            }
        });
    }

    Runnable dropTask = new Runnable() {
        @Override
        public void run() {
            // When every tile is falling the task skips a drop but still reschedules itself, so
            // dropping continues until stop removes it.
            if (availableCount > 0) {
                dropTile(activeTiles[--availableCount]);
            }
            container.postDelayed(dropTask, 1000);
        }
    };

    public void start() {

        if (!running) {
            running = true;
            createTiles(container.getContext());

            // Every tile begins in the pool, so each of the first twelve runs drops a tile.
            System.arraycopy(tiles, 0, activeTiles, 0, 12);
            availableCount = 12;

            container.post(dropTask);
        }
    }

    public void stop() {
        if (running) {
            container.removeCallbacks(dropTask);
            for (int i = 0; i < 12; i++) {
                tiles[i].animate().cancel();
                tiles[i].setVisibility(View.GONE);
                container.removeView(tiles[i]);
                activeTiles[i] = tiles[i] = null;
            }
            running = false;
        }
    }

}
