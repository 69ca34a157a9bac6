/*
 * Holds generated integer resource ids as static fields, one per named view tag.
 */
package androidx.fragment;

public final class R$id
{
  public static int fragment_container_view_tag = 0x7f0900d9;
  public static int special_effects_controller_view_tag = 0x7f0901cd;
  public static int visible_removing_fragment_view_tag = 0x7f090228;
}
