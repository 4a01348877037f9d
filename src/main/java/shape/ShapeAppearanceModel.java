package shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.google.android.material.R;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeFactory;

/** Class that defines an entire shape with all corners and edges. */
public class ShapeAppearanceModel {

  /** A {@link CornerSize} that represents a corner size of 50% of the corresponding side length. */
  public static final CornerSize HALF_SIZE = new RelativeCornerSize(0.5f);
  /** The {@link CornerTreatment} of the top left corner of the shape. */
  @NonNull CornerTreatment topLeftCorner;
  /** The {@link CornerTreatment} of the top right corner of the shape. */
  @NonNull CornerTreatment topRightCorner;
  /** The {@link CornerTreatment} of the bottom right corner of the shape. */
  @NonNull CornerTreatment bottomRightCorner;
  /** The {@link CornerTreatment} of the bottom left corner of the shape. */
  @NonNull CornerTreatment bottomLeftCorner;
  /** The {@link CornerSize} of the top left corner of the shape. */
  @NonNull CornerSize topLeftCornerSize;
  /** The {@link CornerSize} of the top right corner of the shape. */
  @NonNull CornerSize topRightCornerSize;
  /** The {@link CornerSize} of the bottom right corner of the shape. */
  @NonNull CornerSize bottomRightCornerSize;
  /** The {@link CornerSize} of the bottom left corner of the shape. */
  @NonNull CornerSize bottomLeftCornerSize;
  /** The {@link EdgeTreatment} of the top edge of the shape. */
  @NonNull EdgeTreatment topEdge;
  /** The {@link EdgeTreatment} of the right edge of the shape. */
  @NonNull EdgeTreatment rightEdge;
  /** The {@link EdgeTreatment} of the bottom edge of the shape. */
  @NonNull EdgeTreatment bottomEdge;
  /** The {@link EdgeTreatment} of the left edge of the shape. */
  @NonNull EdgeTreatment leftEdge;

  /**
   * Starts from the Builder's no-argument defaults: every corner size is an absolute zero and the
   * treatments and edges come from ShapeFactory.
   */
  public static ShapeAppearanceModel.Builder builder() {
    return new ShapeAppearanceModel.Builder();
  }

  /**
   * Reads corner families and sizes from styleResId, with fallbackStyleResId layered on top.
   * Corners given no size by either style get an absolute size of zero. Passing 0 as
   * fallbackStyleResId uses styleResId alone.
   */
  public static ShapeAppearanceModel.Builder builderFromStyle(
      Context context,
      @StyleRes int styleResId,
      @StyleRes int fallbackStyleResId) {
    return builderFromStyleWithDefault(context, styleResId, fallbackStyleResId, 0);
  }

  /**
   * defaultCornerSize is an absolute size in pixels. It is used for any corner whose size
   * attribute is absent or of an unsupported type.
   */
  private static ShapeAppearanceModel.Builder builderFromStyleWithDefault(
      Context context,
      @StyleRes int styleResId,
      @StyleRes int fallbackStyleResId,
      int defaultCornerSize) {
    return builderFromStyleAttrs(
        context, styleResId, fallbackStyleResId, new AbsoluteCornerSize(defaultCornerSize));
  }

  /**
   * Each corner's family falls back to the shared family, then to 0. Each corner's size falls back
   * to the shared size, then to defaultCornerSize.
   */
  private static ShapeAppearanceModel.Builder builderFromStyleAttrs(
      Context context,
      @StyleRes int styleResId,
      @StyleRes int fallbackStyleResId,
      @NonNull CornerSize defaultCornerSize) {
    // Read the attributes from the style, with the overlay style (if any) applied on top.
    context = new ContextThemeWrapper(context, styleResId);
    // The second wrapper is applied over the first, so where both styles set an attribute the
    // fallbackStyleResId value wins. Zero means there is no second style.
    if (fallbackStyleResId != 0) {
      context = new ContextThemeWrapper(context, fallbackStyleResId);
    }
    TypedArray a = context.obtainStyledAttributes(R.styleable.ShapeAppearance);

    try {
      // The per-corner reads below take the shared family as their default, so a per-corner
      // attribute overrides it only where it is set.
      int cornerFamily = a.getInt(R.styleable.ShapeAppearance_cornerFamily, 0);
      int cornerFamilyTopLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
      int cornerFamilyTopRight = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
      int cornerFamilyBottomRight = a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
      int cornerFamilyBottomLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);

      // Sizes use the same two-level fallback: per-corner size, then shared size, then
      // defaultCornerSize.
      CornerSize cornerSize = readCornerSize(a, R.styleable.ShapeAppearance_cornerSize, defaultCornerSize);
      CornerSize cornerSizeTopLeft = readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
      CornerSize cornerSizeTopRight = readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
      CornerSize cornerSizeBottomRight = readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
      CornerSize cornerSizeBottomLeft = readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);

      // Each two-argument setter applies the family first and the size second, so the size read
      // here replaces any size carried by the created treatment.
      return new Builder()
          .setTopLeftCorner(cornerFamilyTopLeft, cornerSizeTopLeft)
          .setTopRightCorner(cornerFamilyTopRight, cornerSizeTopRight)
          .setBottomRightCorner(cornerFamilyBottomRight, cornerSizeBottomRight)
          .setBottomLeftCorner(cornerFamilyBottomLeft, cornerSizeBottomLeft);
    } finally {
      // Recycling in finally returns the TypedArray even if building the corners throws.
      a.recycle();
    }
  }

  /**
   * Reads from the view's attributes. Corners without a size get an absolute size of zero.
   */
  public static ShapeAppearanceModel.Builder builderFromAttributes(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    return builderFromAttributesWithDefault(context, attrs, defStyleAttr, defStyleRes, 0);
  }

  /**
   * defaultCornerSize is an absolute size in pixels, used where no corner size resolves from the
   * attributes.
   */
  public static ShapeAppearanceModel.Builder builderFromAttributesWithDefault(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      int defaultCornerSize) {
    return builderFromAttributeSet(
        context, attrs, defStyleAttr, defStyleRes, new AbsoluteCornerSize(defaultCornerSize));
  }

  /**
   * Resolves two style resource ids from attrs, defStyleAttr and defStyleRes, then reads the
   * corner attributes from those styles. An id that is not set reads as 0.
   */
  public static ShapeAppearanceModel.Builder builderFromAttributeSet(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      @NonNull CornerSize defaultCornerSize) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialShape, defStyleAttr, defStyleRes);
    @StyleRes
    int shapeAppearanceResId = a.getResourceId(R.styleable.MaterialShape_shapeAppearance, 0);
    @StyleRes
    int shapeAppearanceOverlayResId = a.getResourceId(R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
    // Both ids are copied into locals first, because the TypedArray must not be read after
    // recycle.
    a.recycle();

    // The first id is the base style and the second is layered on top of it.
    return ShapeAppearanceModel.builderFromStyleAttrs(context, shapeAppearanceResId,
                shapeAppearanceOverlayResId, defaultCornerSize);
  }

  /**
   * Converts one attribute into a CornerSize. Dimensions become absolute pixel sizes and fractions
   * become relative sizes. Any other type, or an absent attribute, returns defaultValue.
   */
  private static CornerSize readCornerSize(
      TypedArray a, int index, @NonNull CornerSize defaultValue) {
    TypedValue value = a.peekValue(index);
    if (value == null) {
      return defaultValue;
    }
    if (value.type == TypedValue.TYPE_DIMENSION) {
      // complexToDimensionPixelSize rounds to whole pixels, and a nonzero dimension never rounds
      // to 0. For example, 4dp at density 2.0 gives 8.
      return new AbsoluteCornerSize(
          TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
    } else if (value.type == TypedValue.TYPE_FRACTION) {
      // A base and parent base of 1 keep the raw fraction. "50%" gives 0.5, the same proportion as
      // HALF_SIZE.
      return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
    } else {
      return defaultValue;
    }
  }

  /**
   * Returns the {@link EdgeTreatment} that defines the bottom edge of the shape.
   *
   * @return the {@link EdgeTreatment} that defines the bottom edge of the shape.
   */
  @NonNull
  public EdgeTreatment getBottomEdge() {
    return bottomEdge;
  }

  /**
   * Returns the {@link CornerTreatment} that defines the bottom left corner of the shape.
   *
   * @return the {@link CornerTreatment} that defines the bottom left corner of the shape.
   */
  @NonNull
  public CornerTreatment getBottomLeftCorner() {
    return bottomLeftCorner;
  }

  /**
   * Returns the {@link CornerSize} that defines the size of the bottom left corner of the shape.
   *
   * @return the {@link CornerSize} that defines the size of the bottom left corner of the shape.
   */
  @NonNull
  public CornerSize getBottomLeftCornerSize() {
    return bottomLeftCornerSize;
  }

  /**
   * Returns the {@link CornerTreatment} that defines the bottom right corner of the shape.
   *
   * @return the {@link CornerTreatment} that defines the bottom right corner of the shape.
   */
  @NonNull
  public CornerTreatment getBottomRightCorner() {
    return bottomRightCorner;
  }

  /**
   * Returns the {@link CornerSize} that defines the size of the bottom right corner of the shape.
   *
   * @return the {@link CornerSize} that defines the size of the bottom right corner of the shape.
   */
  @NonNull
  public CornerSize getBottomRightCornerSize() {
    return bottomRightCornerSize;
  }

  /**
   * Returns the {@link EdgeTreatment} that defines the left edge of the shape.
   *
   * @return the {@link EdgeTreatment} that defines the left edge of the shape.
   */
  @NonNull
  public EdgeTreatment getLeftEdge() {
    return leftEdge;
  }

  /**
   * Returns the {@link EdgeTreatment} that defines the right edge of the shape.
   *
   * @return the {@link EdgeTreatment} that defines the right edge of the shape.
   */
  @NonNull
  public EdgeTreatment getRightEdge() {
    return rightEdge;
  }

  /**
   * Returns the {@link EdgeTreatment} that defines the top edge of the shape.
   *
   * @return the {@link EdgeTreatment} that defines the top edge of the shape.
   */
  @NonNull
  public EdgeTreatment getTopEdge() {
    return topEdge;
  }

  /**
   * Returns the {@link CornerTreatment} that defines the top left corner of the shape.
   *
   * @return the {@link CornerTreatment} that defines the top left corner of the shape.
   */
  @NonNull
  public CornerTreatment getTopLeftCorner() {
    return topLeftCorner;
  }

  /**
   * Returns the {@link CornerSize} that defines the size of the top left corner of the shape.
   *
   * @return the {@link CornerSize} that defines the size of the top left corner of the shape.
   */
  @NonNull
  public CornerSize getTopLeftCornerSize() {
    return topLeftCornerSize;
  }

  /**
   * Returns the {@link CornerTreatment} that defines the top right corner of the shape.
   *
   * @return the {@link CornerTreatment} that defines the top right corner of the shape.
   */
  @NonNull
  public CornerTreatment getTopRightCorner() {
    return topRightCorner;
  }

  /**
   * Returns the {@link CornerSize} that defines the size of the top right corner of the shape.
   *
   * @return the {@link CornerSize} that defines the size of the top right corner of the shape.
   */
  @NonNull
  public CornerSize getTopRightCornerSize() {
    return topRightCornerSize;
  }

  /**
   * Returns true if the shape is a round rect. This means that all the corners are rounded
   * and are the same size, and the edges are all flat.
   * @param bounds the bounds RectF used for determining the corner size.
   */
  public boolean isRoundRect(RectF bounds) {
    // Compares exact classes, so an EdgeTreatment subclass on any edge makes this false.
    boolean hasSameEdges = leftEdge.getClass().equals(EdgeTreatment.class)
            && rightEdge.getClass().equals(EdgeTreatment.class)
            && topEdge.getClass().equals(EdgeTreatment.class)
            && bottomEdge.getClass().equals(EdgeTreatment.class);

    // Sizes are resolved against bounds before the comparison. A relative and an absolute size
    // therefore count as the same when they resolve to the same value. The comparison is exact
    // float equality.
    float cornerSize = topLeftCornerSize.getCornerSize(bounds);
    boolean hasSameCorners = topRightCornerSize.getCornerSize(bounds) == cornerSize
            && bottomLeftCornerSize.getCornerSize(bounds) == cornerSize
            && bottomRightCornerSize.getCornerSize(bounds) == cornerSize;

    boolean hasRoundedCorners = topRightCorner instanceof RoundedCornerTreatment
            && topLeftCorner instanceof RoundedCornerTreatment
            && bottomRightCorner instanceof RoundedCornerTreatment
            && bottomLeftCorner instanceof RoundedCornerTreatment;

    return hasSameEdges && hasSameCorners && hasRoundedCorners;
  }

  /**
   * Returns a new {@link ShapeAppearanceModel.Builder} instance with the values from this
   * ShapeAppearanceModel.
   */
  public ShapeAppearanceModel.Builder toBuilder() {
    // The builder shares this model's treatment and size objects rather than copying them.
    return new ShapeAppearanceModel.Builder(this);
  }

  /**
   * Returns a new {@link ShapeAppearanceModel} with all CornerSizes set to cornerSize.
   */
  public ShapeAppearanceModel withCornerSize(@Dimension float cornerSize) {
    // Builds a new model and leaves this one's sizes as they are. The float becomes an absolute
    // size on every corner.
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  /**
   * Returns a new {@link ShapeAppearanceModel} with all CornerSizes set to cornerSize.
   */
  public ShapeAppearanceModel withCornerSize(@NonNull CornerSize cornerSize) {
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  /**
   * Returns a new {@link ShapeAppearanceModel} with all CornerSizes with the SizeTransformer. This
   * allows the corner size dimensions to be changed relative to their current dimension.
   */
  public ShapeAppearanceModel transform(ShapeAppearanceModel.SizeTransformer sizeTransformer) {
    // Only the four corner sizes pass through sizeTransformer. Corner treatments and edges carry
    // over unchanged.
    return toBuilder()
        .setTopLeftCornerSize(sizeTransformer.transform(getTopLeftCornerSize()))
        .setTopRightCornerSize(sizeTransformer.transform(getTopRightCornerSize()))
        .setBottomLeftCornerSize(sizeTransformer.transform(getBottomLeftCornerSize()))
        .setBottomRightCornerSize(sizeTransformer.transform(getBottomRightCornerSize()))
        .build();
  }

  /**
   * Takes the builder's corner treatments, corner sizes and edges as they stand.
   */
  private ShapeAppearanceModel(@NonNull ShapeAppearanceModel.Builder builder) {
    topLeftCorner = builder.topLeftCornerField;
    topRightCorner = builder.topRightCornerField;
    bottomRightCorner = builder.bottomRightCornerField;
    bottomLeftCorner = builder.bottomLeftCornerField;
    topLeftCornerSize = builder.topLeftCornerSizeField;
    topRightCornerSize = builder.topRightCornerSizeField;
    bottomRightCornerSize = builder.bottomRightCornerSizeField;
    bottomLeftCornerSize = builder.bottomLeftCornerSizeField;
    topEdge = builder.topEdgeTreatmentField;
    rightEdge = builder.rightEdgeTreatmentField;
    bottomEdge = builder.bottomEdgeTreatmentField;
    leftEdge = builder.leftEdgeTreatmentField;
  }

  /**
   * Same defaults as the Builder's no-argument constructor, with every corner size an absolute
   * zero.
   */
  public ShapeAppearanceModel() {
    topLeftCorner = ShapeFactory.createDefaultCornerTreatment();
    topRightCorner = ShapeFactory.createDefaultCornerTreatment();
    bottomRightCorner = ShapeFactory.createDefaultCornerTreatment();
    bottomLeftCorner = ShapeFactory.createDefaultCornerTreatment();
    topLeftCornerSize = new AbsoluteCornerSize(0.0f);
    topRightCornerSize = new AbsoluteCornerSize(0.0f);
    bottomRightCornerSize = new AbsoluteCornerSize(0.0f);
    bottomLeftCornerSize = new AbsoluteCornerSize(0.0f);
    topEdge = ShapeFactory.createDefaultEdgeTreatment();
    rightEdge = ShapeFactory.createDefaultEdgeTreatment();
    bottomEdge = ShapeFactory.createDefaultEdgeTreatment();
    leftEdge = ShapeFactory.createDefaultEdgeTreatment();
  }

  /** Interface for transforming the size of a {@link CornerSize}. */
  public interface SizeTransformer {

    /** Returns a new {@link CornerSize} from the provided {@link CornerSize}. */
    @NonNull
    CornerSize transform(@NonNull CornerSize cornerSize);
  }

  /** Builder class for {@link ShapeAppearanceModel}. */
  public static final class Builder {

    /**
     * These four hold corner treatments, not edges: top-left, top-right, bottom-right and
     * bottom-left, in that order.
     */
    @NonNull private CornerTreatment topLeftCornerField;
    @NonNull private CornerTreatment topRightCornerField;
    @NonNull private CornerTreatment bottomRightCornerField;
    @NonNull private CornerTreatment bottomLeftCornerField;
    @NonNull private CornerSize topLeftCornerSizeField;
    @NonNull private CornerSize topRightCornerSizeField;
    @NonNull private CornerSize bottomRightCornerSizeField;
    @NonNull private CornerSize bottomLeftCornerSizeField;
    @NonNull private EdgeTreatment topEdgeTreatmentField;
    @NonNull private EdgeTreatment rightEdgeTreatmentField;
    @NonNull private EdgeTreatment bottomEdgeTreatmentField;
    @NonNull private EdgeTreatment leftEdgeTreatmentField;

    public Builder() {
      topLeftCornerField = ShapeFactory.createDefaultCornerTreatment();
      topRightCornerField = ShapeFactory.createDefaultCornerTreatment();
      bottomRightCornerField = ShapeFactory.createDefaultCornerTreatment();
      bottomLeftCornerField = ShapeFactory.createDefaultCornerTreatment();
      topLeftCornerSizeField = new AbsoluteCornerSize(0.0f);
      topRightCornerSizeField = new AbsoluteCornerSize(0.0f);
      bottomRightCornerSizeField = new AbsoluteCornerSize(0.0f);
      bottomLeftCornerSizeField = new AbsoluteCornerSize(0.0f);
      topEdgeTreatmentField = ShapeFactory.createDefaultEdgeTreatment();
      rightEdgeTreatmentField = ShapeFactory.createDefaultEdgeTreatment();
      bottomEdgeTreatmentField = ShapeFactory.createDefaultEdgeTreatment();
      leftEdgeTreatmentField = ShapeFactory.createDefaultEdgeTreatment();
    }

    /**
     * Copies references, not objects. The builder and the model share treatments and sizes until a
     * setter replaces them.
     */
    public Builder(ShapeAppearanceModel shapeAppearanceModel) {
      topLeftCornerField = shapeAppearanceModel.topLeftCorner;
      topRightCornerField = shapeAppearanceModel.topRightCorner;
      bottomRightCornerField = shapeAppearanceModel.bottomRightCorner;
      bottomLeftCornerField = shapeAppearanceModel.bottomLeftCorner;
      topLeftCornerSizeField = shapeAppearanceModel.topLeftCornerSize;
      topRightCornerSizeField = shapeAppearanceModel.topRightCornerSize;
      bottomRightCornerSizeField = shapeAppearanceModel.bottomRightCornerSize;
      bottomLeftCornerSizeField = shapeAppearanceModel.bottomLeftCornerSize;
      topEdgeTreatmentField = shapeAppearanceModel.topEdge;
      rightEdgeTreatmentField = shapeAppearanceModel.rightEdge;
      bottomEdgeTreatmentField = shapeAppearanceModel.bottomEdge;
      leftEdgeTreatmentField = shapeAppearanceModel.leftEdge;
    }

    /**
     * A return of -1 means the treatment is neither a RoundedCornerTreatment nor a
     * CutCornerTreatment, so it carries no size to apply.
     */
    private static float getCornerSizeValue(CornerTreatment treatment) {
      return ShapeFactory.getCornerSizeValue(treatment);
    }

    /**
     * Sets the top left corner to an absolute size.
     */
    public ShapeAppearanceModel.Builder setTopLeftCornerSize(float cornerSize) {
      this.topLeftCornerSizeField = new AbsoluteCornerSize(cornerSize);
      return this;
    }

    /**
     * Sets the {@link CornerSize} of the top left corner of the shape.
     */
    public ShapeAppearanceModel.Builder setTopLeftCornerSize(
        @NonNull CornerSize topLeftCornerSize) {
      this.topLeftCornerSizeField = topLeftCornerSize;
      return this;
    }

    /**
     * Sets the corner family and the {@link CornerSize} of the top right corner.
     */
    public ShapeAppearanceModel.Builder setTopRightCorner(
        int topRightCornerFamily, @NonNull CornerSize topRightCornerSize) {
      // The treatment goes in first because setting it may also set a size taken from the
      // treatment. The size set afterwards always replaces that size.
      return setTopRightCorner(ShapeFactory.createCornerTreatment(topRightCornerFamily))
          .setTopRightCornerSize(topRightCornerSize);
    }

    /**
     * If the treatment carries a size, that size replaces the current top-right size as an
     * absolute size. Otherwise the size is left as it was.
     */
    public ShapeAppearanceModel.Builder setTopRightCorner(
        @NonNull CornerTreatment topRightCorner) {
      this.topRightCornerField = topRightCorner;
      float cornerSize = getCornerSizeValue(topRightCorner);
      if (cornerSize != -1) {
        setTopRightCornerSize(cornerSize);
      }
      return this;
    }

    /**
     * Sets the {@link CornerSize} of the top right corner of the shape.
     */
    public ShapeAppearanceModel.Builder setTopRightCornerSize(float topRightCornerSize) {
      this.topRightCornerSizeField = new AbsoluteCornerSize(topRightCornerSize);
      return this;
    }

    /**
     * Sets the {@link CornerSize} of the top right corner of the shape.
     */
    public ShapeAppearanceModel.Builder setTopRightCornerSize(
        @NonNull CornerSize topRightCornerSize) {
      this.topRightCornerSizeField = topRightCornerSize;
      return this;
    }

    /**
     * Returns a new {@link ShapeAppearanceModel} built with the configuration of the builder.
     */
    @NonNull
    public ShapeAppearanceModel build() {
      return new ShapeAppearanceModel(this);
    }

    /**
     * Each corner gets its own AbsoluteCornerSize holding the same value.
     */
    public ShapeAppearanceModel.Builder setAllCornerSizes(float cornerSize) {
      return setTopLeftCornerSize(cornerSize)
          .setTopRightCornerSize(cornerSize)
          .setBottomRightCornerSize(cornerSize)
          .setBottomLeftCornerSize(cornerSize);
    }

    /**
     * Sets the {@link CornerSize} of the top left, top right, bottom right, and bottom left corners
     * of the shape.
     */
    public ShapeAppearanceModel.Builder setAllCornerSizes(@NonNull CornerSize cornerSize) {
      // All four corners share this one CornerSize instance.
      return setTopLeftCornerSize(cornerSize)
          .setTopRightCornerSize(cornerSize)
          .setBottomLeftCornerSize(cornerSize)
          .setBottomRightCornerSize(cornerSize);
    }

    /**
     * Sets the corner family and the {@link CornerSize} of the bottom left corner.
     */
    public ShapeAppearanceModel.Builder setBottomLeftCorner(
        int bottomLeftCornerFamily, @NonNull CornerSize bottomLeftCornerSize) {
      return setBottomLeftCorner(ShapeFactory.createCornerTreatment(bottomLeftCornerFamily))
          .setBottomLeftCornerSize(bottomLeftCornerSize);
    }

    /**
     * A size carried by the treatment replaces the bottom-left size. Otherwise that size is kept.
     */
    public ShapeAppearanceModel.Builder setBottomLeftCorner(
        @NonNull CornerTreatment bottomLeftCorner) {
      this.bottomLeftCornerField = bottomLeftCorner;
      float cornerSize = getCornerSizeValue(bottomLeftCorner);
      if (cornerSize != -1) {
        setBottomLeftCornerSize(cornerSize);
      }
      return this;
    }

    /**
     * Sets the {@link CornerSize} of the bottom left corner of the shape.
     */
    public ShapeAppearanceModel.Builder setBottomLeftCornerSize(float bottomLeftCornerSize) {
      this.bottomLeftCornerSizeField = new AbsoluteCornerSize(bottomLeftCornerSize);
      return this;
    }

    /**
     * Sets the {@link CornerSize} of the bottom left corner of the shape.
     */
    public ShapeAppearanceModel.Builder setBottomLeftCornerSize(
        @NonNull CornerSize bottomLeftCornerSize) {
      this.bottomLeftCornerSizeField = bottomLeftCornerSize;
      return this;
    }

    /**
     * Sets the corner family and the {@link CornerSize} of the bottom right corner.
     */
    public ShapeAppearanceModel.Builder setBottomRightCorner(
        int bottomRightCornerFamily, @NonNull CornerSize bottomRightCornerSize) {
      return setBottomRightCorner(ShapeFactory.createCornerTreatment(bottomRightCornerFamily))
          .setBottomRightCornerSize(bottomRightCornerSize);
    }

    /**
     * A size carried by the treatment replaces the bottom-right size. Otherwise that size is kept.
     */
    public ShapeAppearanceModel.Builder setBottomRightCorner(
        @NonNull CornerTreatment bottomRightCorner) {
      this.bottomRightCornerField = bottomRightCorner;
      float cornerSize = getCornerSizeValue(bottomRightCorner);
      if (cornerSize != -1) {
        setBottomRightCornerSize(cornerSize);
      }
      return this;
    }

    /**
     * Sets the {@link CornerSize} of the bottom right corner of the shape.
     */
    public ShapeAppearanceModel.Builder setBottomRightCornerSize(float bottomRightCornerSize) {
      this.bottomRightCornerSizeField = new AbsoluteCornerSize(bottomRightCornerSize);
      return this;
    }

    /**
     * Sets the {@link CornerSize} of the bottom right corner of the shape.
     */
    public ShapeAppearanceModel.Builder setBottomRightCornerSize(
        @NonNull CornerSize bottomRightCornerSize) {
      this.bottomRightCornerSizeField = bottomRightCornerSize;
      return this;
    }

    /**
     * Sets the corner family and the {@link CornerSize} of the top left corner.
     */
    public ShapeAppearanceModel.Builder setTopLeftCorner(
        int topLeftCornerFamily, @NonNull CornerSize topLeftCornerSize) {
      return setTopLeftCorner(ShapeFactory.createCornerTreatment(topLeftCornerFamily))
          .setTopLeftCornerSize(topLeftCornerSize);
    }

    /**
     * A size carried by the treatment replaces the top-left size. Otherwise that size is kept.
     */
    public ShapeAppearanceModel.Builder setTopLeftCorner(
        @NonNull CornerTreatment topLeftCorner) {
      this.topLeftCornerField = topLeftCorner;
      float cornerSize = getCornerSizeValue(topLeftCorner);
      if (cornerSize != -1) {
        setTopLeftCornerSize(cornerSize);
      }
      return this;
    }
  }
}
