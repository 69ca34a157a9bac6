/*
 * Holds one generated integer ID constant, named view_tree_lifecycle_owner.
 */
package androidx.lifecycle.runtime;

public final class R$id
{
    public static int view_tree_lifecycle_owner = 2131296803;
}
