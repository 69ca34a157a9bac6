/*
 * Generated styleable tables. Each int array lists attribute resource IDs in the order a
 * styled-attributes lookup returns them, and each int field is an index into one array.
 * DrawerLayout_elevation is 0, the only position in the one-entry DrawerLayout array. The static
 * initializer fills in all of these values.
 */
package androidx.drawerlayout;

public final class R$styleable
{
    public static int DrawerLayout_elevation;
    public static int[] ColorStateListItem;
    public static int[] DrawerLayout;
    public static int[] FontFamily;
    public static int[] FontFamilyFont;
    public static int[] GradientColor;
    public static int[] GradientColorItem;
    
    static {
        DrawerLayout_elevation = 0;
        ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968627, 2130969237 };
        DrawerLayout = new int[] { 2130969011 };
        FontFamily = new int[] { 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122 };
        FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969113, 2130969123, 2130969124, 2130969125, 2130969868 };
        GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        GradientColorItem = new int[] { 16843173, 16844052 };
    }
}
