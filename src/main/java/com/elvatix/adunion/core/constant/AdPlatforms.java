/*
 * Holds ad platform channel ids as numeric strings, plus the list of ids whose credentials are
 * parsed and an id-to-name lookup.
 */
package com.elvatix.adunion.core.constant;

/**
 * 所有的广告平台
 */
public final class AdPlatforms {
    public static final String GDT = "1";
    public static final String MOBVISTA = "3";
    public static final String MEDIA_4399 = "4";
    public static final String TOUTIAO = "5";
    public static final String KUAISHOU = "6";

    public static final String[] getPlatforms() {
        // MEDIA_4399 and KUAISHOU are left out, so their channel entries are skipped when
        // credentials are parsed.
        return new String[]{GDT, MOBVISTA, TOUTIAO};
    }

    public static final String getPlatformName(String platform) {
        String platformName = "other";
        if (GDT.equals(platform)) {
            platformName = "GDT";
        } else if (MOBVISTA.equals(platform)) {
            platformName = "MTG";
        } else if (TOUTIAO.equals(platform)) {
            platformName = "TOUTIAO";
        }
        return platformName;
    }
}
