package com.google.android.material.shape;

/**
 * The corner and edge factories that shape.ShapeAppearanceModel calls. They live in this package
 * because material's own factories (MaterialShapeUtils) and the treatments' sizes are
 * package-private.
 */
public final class ShapeFactory {

  private ShapeFactory() {}

  /** {@link CornerFamily#ROUNDED} and {@link CornerFamily#CUT}; any other family is the default. */
  public static CornerTreatment createCornerTreatment(@CornerFamily int cornerFamily) {
    return MaterialShapeUtils.createCornerTreatment(cornerFamily);
  }

  public static CornerTreatment createDefaultCornerTreatment() {
    return MaterialShapeUtils.createDefaultCornerTreatment();
  }

  public static EdgeTreatment createDefaultEdgeTreatment() {
    return MaterialShapeUtils.createDefaultEdgeTreatment();
  }

  /** The size a rounded or cut treatment carries, or -1 for any other treatment. */
  public static float getCornerSizeValue(CornerTreatment treatment) {
    if (treatment instanceof RoundedCornerTreatment) {
      return ((RoundedCornerTreatment) treatment).radius;
    } else if (treatment instanceof CutCornerTreatment) {
      return ((CutCornerTreatment) treatment).size;
    }
    return -1;
  }
}
