/*
 * Holds three generated integer dimension resource IDs, named for fast-scroll thickness, margin
 * and minimum range.
 */
package androidx.recyclerview;

public final class R$dimen
{
    public static int fastscroll_default_thickness = 2131165328;
    public static int fastscroll_margin = 2131165329;
    public static int fastscroll_minimum_range = 2131165330;
}
