/*
 * Holds index constants and attribute-id arrays for the FontFamily and FontFamilyFont styleables.
 */
package unnamed;

public final class FontResources {
  public static final class FontFamilyStyleable {
    /**
     * Each index constant is a position in the array that matches its prefix; for example,
     * FontFamily_fontProviderCerts = 3 selects the fourth entry of FontFamily.
     */
    public static final int FontFamilyFont_font = 1;
    public static final int FontFamilyFont_fontStyle = 0;
    public static final int FontFamilyFont_fontWeight = 2;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 3;
    public static final int FontFamily_fontProviderFetchStrategy = 4;
    public static final int FontFamily_fontProviderFetchTimeout = 5;
    public static final int FontFamily_fontProviderPackage = 1;
    public static final int FontFamily_fontProviderQuery = 2;
    public static final int[] FontFamily = { 2130772149, 2130772150, 2130772151, 2130772152, 2130772153, 2130772154 };
    public static final int[] FontFamilyFont = { 2130772155, 2130772156, 2130772157 };
  }
}
