/*
 * Static view helpers used across the internal package. doOnApplyWindowInsets records the view's
 * padding once and hands each insets callback a fresh copy of it. It then asks for insets through
 * requestApplyInsetsWhenAttached, which waits for attachment if it has to.
 * requestFocusAndShowKeyboard focuses a view and posts showKeyboardNow, which goes to
 * showKeyboard. showKeyboard prefers the window insets controller and falls back to
 * InputMethodManager. The remaining helpers convert dp to pixels, read a solid background colour,
 * sum ancestor elevation, test for RTL layout and map integer tint-mode values to PorterDuff
 * modes.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ColorStateListDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;


/**
 * A class containing utility methods related to the {@link View} class for use in the internal
 * package.
 */
public abstract class ViewUtils {
  /**
   * Installs the insets listener through ViewCompat, which replaces any listener set that way
   * before. The padding is captured here, before any insets pass, so callbacks always start from
   * the original padding and never from padding an earlier pass added. The view's padding itself
   * is left as it is.
   */
  public static void doOnApplyWindowInsets(View view, OnApplyWindowInsetsListener listener) {
    // Create a snapshot of the view's padding state.
    final RelativePadding padding =
        new RelativePadding(
            ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view), view.getPaddingBottom());
    ViewCompat.setOnApplyWindowInsetsListener(
        view,
        new androidx.core.view.OnApplyWindowInsetsListener() {
          @NonNull
          @Override
          public WindowInsetsCompat onApplyWindowInsets(
              @NonNull View v, @NonNull WindowInsetsCompat insets) {
            // A new copy on every call lets the listener change the padding object freely without
            // altering the snapshot used on later insets passes.
            return listener.onApplyWindowInsets(v, insets, new RelativePadding(padding));
          }
        });

    // Request some insets.
    requestApplyInsetsWhenAttached(view);
  }

  /**
   * Scales by display density. At density 2.0, 8 dp gives 16.0 px. The result is a float and is
   * not rounded.
   */
  public static float dpToPx(Context context, int dp) {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /**
   * Returns null when the background is absent or is not one of the two colour drawable types, so
   * callers must check for null before unboxing.
   */
  public static Integer getBackgroundColor(View view) {
    ColorStateList backgroundTintList = getColorStateListOrNull(view.getBackground());
    return backgroundTintList != null ? backgroundTintList.getDefaultColor() : null;
  }

  @Nullable
  private static ColorStateList getColorStateListOrNull(@Nullable Drawable drawable) {
    if (drawable instanceof ColorDrawable) {
      return ColorStateList.valueOf(((ColorDrawable) drawable).getColor());
    }
    // ColorStateListDrawable exists only from Android Q, so the version is checked before the
    // instanceof test.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && drawable instanceof ColorStateListDrawable) {
      return ((ColorStateListDrawable) drawable).getColorStateList();
    }
    return null;
  }

  private static InputMethodManager getInputMethodManager(View view) {
    return ContextCompat.getSystemService(view.getContext(), InputMethodManager.class);
  }

  /**
   * Adds the elevation of each View ancestor but not the view's own. It stops at the first parent
   * that is not a View, so a detached view yields 0.
   */
  public static float getParentAbsoluteElevation(View view) {
    float elevationSum = 0;
    ViewParent parent = view.getParent();
    while (parent instanceof View) {
      elevationSum += ViewCompat.getElevation((View) parent);
      parent = parent.getParent();
    }
    return elevationSum;
  }

  public static boolean isLayoutRtl(@NonNull View view) {
    return ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
  }

  /**
   * Mutable padding expressed relative to layout direction; the copy constructor produces
   * independent instances that can be changed without affecting the source.
   */
  public static class RelativePadding {
    public int start;
    public int top;
    public int end;
    public int bottom;

    public RelativePadding(int start, int top, int end, int bottom) {
      this.start = start;
      this.top = top;
      this.end = end;
      this.bottom = bottom;
    }

    public RelativePadding(@NonNull RelativePadding otherRelativePadding) {
      this.start = otherRelativePadding.start;
      this.top = otherRelativePadding.top;
      this.end = otherRelativePadding.end;
      this.bottom = otherRelativePadding.bottom;
    }
  }

  public interface OnApplyWindowInsetsListener {
    /** Applies window insets to a view. */
    WindowInsetsCompat onApplyWindowInsets(
        @NonNull View view, @NonNull WindowInsetsCompat insets, @NonNull RelativePadding padding);
  }

  /**
   * Target of the runnable posted by requestFocusAndShowKeyboard.
   */
  private static void showKeyboardNow(
      @NonNull View view, boolean showWithInsetsController) {
    ViewUtils.showKeyboard(view, showWithInsetsController);
  }

  /**
   * Only the six listed values map to a mode. Any other value, including negatives, returns
   * defaultMode, which may be null.
   */
  @Nullable
  public static PorterDuff.Mode parseTintMode(int value, @Nullable PorterDuff.Mode defaultMode) {
    switch (value) {
      case 3:
        return PorterDuff.Mode.SRC_OVER;
      case 5:
        return PorterDuff.Mode.SRC_IN;
      case 9:
        return PorterDuff.Mode.SRC_ATOP;
      case 14:
        return PorterDuff.Mode.MULTIPLY;
      case 15:
        return PorterDuff.Mode.SCREEN;
      case 16:
        return PorterDuff.Mode.ADD;
      default:
        return defaultMode;
    }
  }

  /**
   * Requests insets at once if the view is attached; otherwise it waits for the next attach.
   */
  public static void requestApplyInsetsWhenAttached(@NonNull View view) {
    if (ViewCompat.isAttachedToWindow(view)) {
      ViewCompat.requestApplyInsets(view);
      return;
    }
    view.addOnAttachStateChangeListener(
        new View.OnAttachStateChangeListener() {
          @Override
          public void onViewAttachedToWindow(@NonNull View v) {
            // The listener removes itself first so it fires only once and later reattachments do
            // not request insets again.
            v.removeOnAttachStateChangeListener(this);
            ViewCompat.requestApplyInsets(v);
          }

          @Override
          public void onViewDetachedFromWindow(@NonNull View v) {}
        });
  }

  /**
   * Focus is requested synchronously, but the keyboard is shown from a runnable posted to the
   * view's queue, so it runs after the current message.
   */
  public static void requestFocusAndShowKeyboard(
      @NonNull View view, boolean showWithInsetsController) {
    view.requestFocus();
    view.post(() -> showKeyboardNow(view, showWithInsetsController));
  }

  /**
   * With the flag set and a controller found, the IME is shown through
   * WindowInsetsControllerCompat. Otherwise the method uses InputMethodManager.showSoftInput with
   * SHOW_IMPLICIT.
   */
  public static void showKeyboard(@NonNull View view, boolean showWithInsetsController) {
    if (showWithInsetsController) {
      WindowInsetsControllerCompat insetsController = ViewCompat.getWindowInsetsController(view);
      if (insetsController != null) {
        insetsController.show(WindowInsetsCompat.Type.ime());
        return;
      }
    }

    InputMethodManager imm = ViewUtils.getInputMethodManager(view);
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }
}
