/*
 * Attribute ids of a color state list item, kept in an order where a value's position in attrs is
 * the index used to read it back.
 */
package styleable;

/**
 * Attributes of a color state list item, in the order ColorStateListInflater reads them:
 * 0 color, 1 android alpha, 2 android L*, 3 app alpha, 4 app L*.
 */
public final class ColorStateListItemStyleable {
    /**
     * Reordering this array shifts every index the reader depends on.
     */
    public static final int[] attrs = {
            android.R.attr.color,
            android.R.attr.alpha,
            android.R.attr.lStar,
            com.signage.player.R.attr.alpha,
            com.signage.player.R.attr.lStar
    };
}
