/*
 * Resolves dimensions, integers, color lists, text appearances and drawables from styled attribute
 * arrays, and compares the user's font scale with two thresholds. Every method is stateless and
 * reads only what the caller passes in; the caller keeps ownership of the given array.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TintTypedArray;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.resources.TextAppearance;

/**
 * Static helpers that read styled attributes. Resource references go through AppCompatResources
 * first, and the TypedArray's own conversion is the fallback.
 */
public abstract class ThemeResources {

  public static int resolveDimensionPixelSize(
    @NonNull Context context, @NonNull TypedArray attributes, int index, int defValue) {
    TypedValue value = new TypedValue();
    // When the slot holds a reference to a theme attribute rather than a value, the attribute is
    // resolved in the context's theme. The temporary array is recycled before returning, and
    // defValue applies if the theme lacks the attribute.
    if (attributes.getValue(index, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
      int attr = value.data;
      TypedArray array = context.getTheme().obtainStyledAttributes(new int[] {attr});
      int dimensionPixelSize = array.getDimensionPixelSize(0, defValue);
      array.recycle();
      return dimensionPixelSize;
    } else {
      return attributes.getDimensionPixelSize(index, defValue);
    }
  }

  static int resolveDefaultInt(@NonNull TypedArray attributes, int index, int defValue) {
    // The hasValue check makes an unset slot return defValue directly.
    if (attributes.hasValue(index)) {
      return attributes.getInt(index, defValue);
    }
    return defValue;
  }

  public static ColorStateList resolveColorStateList(@NonNull Context context,
                                                     @NonNull TypedArray attributes, int index) {
    if (attributes.hasValue(index)) {
      int resourceId = attributes.getResourceId(index, 0);
      // A zero id means the slot holds an inline color rather than a resource, so it falls through
      // to the array's own conversion, which may return null.
      if (resourceId != 0) {
        ColorStateList binding = AppCompatResources.getColorStateList(context, resourceId);
        if (binding != null) {
          return binding;
        }
      }
    }
    return attributes.getColorStateList(index);
  }
  
  public static ColorStateList resolveColorStateList(
      @NonNull Context context, @NonNull TintTypedArray typedArray, int index) {
    // Same resolution order as the TypedArray overload, for the AppCompat TintTypedArray wrapper.
    if (typedArray.hasValue(index)) {
      int resourceId = typedArray.getResourceId(index, 0);
      if (resourceId != 0) {
        ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
        if (colorStateList != null) {
          return colorStateList;
        }
      }
    }
    return typedArray.getColorStateList(index);
  }

  public static TextAppearance resolveTextAppearance(@NonNull Context context,
                                                        @NonNull TypedArray attributes,
                                                        int index) {
    // Returns null when the slot is unset or holds no resource id; inline values are not turned
    // into a TextAppearance.
    if (attributes.hasValue(index)) {
      int resourceId = attributes.getResourceId(index, 0);
      if (resourceId != 0) {
        return new TextAppearance(context, resourceId);
      }
    }
    return null;
  }

  public static Drawable resolveDrawable(@NonNull Context context,
                                         @NonNull TypedArray attributes,
                                         int index) {
    if (attributes.hasValue(index)) {
      int resourceId = attributes.getResourceId(index, 0);
      // A resource id goes through AppCompatResources first; an inline value, or a null result,
      // falls back to the array's getDrawable.
      if (resourceId != 0) {
        Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
        if (drawable != null) {
          return drawable;
        }
      }
    }
    return attributes.getDrawable(index);
  }
  
  public static boolean isLargeFont(@NonNull Context context) {
    // Example: a font scale of 1.3 counts as large but not extra large, while 2.0 counts as both.
    return getFontScale(context) >= 1.3F;
  }

  public static boolean isExtraLargeFont(@NonNull Context context) {
    return getFontScale(context) >= 2.0F;
  }

  public static float getFontScale(@NonNull Context context) {
    return context.getResources().getConfiguration().fontScale;
  }
}
