/*
 * Holds one generated integer resource ID, for the recycler view style attribute.
 */
package androidx.recyclerview;

public final class R$attr
{
    public static int recyclerViewStyle = 2130969561;
}
