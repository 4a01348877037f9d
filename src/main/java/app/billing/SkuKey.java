/*
 * Identifies a priced item by sku, an alias used as uid, and a free-image count; the two-argument
 * constructor sets the alias equal to the sku. equals and hashCode both cover all three fields, so
 * keys differing in any one of them are separate entries in ItemCache's maps.
 */
package app.billing;

import java.util.Objects;

final class SkuKey {
    final String sku;
    final String uidAlias;
    final int freeImages;

    SkuKey(String sku, String uid, int freeImages) {
        this.sku = sku;
        this.uidAlias = uid;
        this.freeImages = freeImages;
    }

    /**
     * True only when an alias different from the sku was given.
     */
    public boolean hasUidAlias() {
        return !this.sku.equals(this.uidAlias);
    }

    public boolean isPlainSku() {
        return this.sku.equals(this.uidAlias);
    }

    @Override
    public boolean equals(Object other) {
        boolean isEqual = true;
        if (this == other) {
            return true;
        }
        if (other == null || SkuKey.class != other.getClass()) {
            return false;
        }
        SkuKey k = (SkuKey) other;
        if (this.freeImages != k.freeImages || !Objects.equals(this.uidAlias, k.uidAlias) || !Objects.equals(this.sku, k.sku)) {
            isEqual = false;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{this.uidAlias, this.sku, Integer.valueOf(this.freeImages)});
    }

    @Override
    public String toString() {
        return "SkuKey{sku='" + this.sku + '\'' + ", uidAlias='" + this.uidAlias + '\'' + ", freeImages=" + this.freeImages + '}';
    }

    SkuKey(String sku, int freeImages) {
        this(sku, sku, freeImages);
    }
}
