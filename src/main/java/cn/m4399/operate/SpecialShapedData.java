/*
 * Holds shared static state for the shaped notice popups: a list of items, filled elsewhere and
 * read in order, and one picture cache for all of them.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * The shaped notice pictures waiting to be shown (SpecialShapedDialog), first one first.
 */
public class SpecialShapedData {
    public static final List<Item> items = new ArrayList<>();
    /** The png pictures, downloaded by their url. */
    static final BitmapLoader imageCache = new BitmapLoader();

    /**
     * Drops the pictures still waiting, before new notices are fetched.
     */
    public static void clear() {
        items.clear();
    }

    /**
     * A picture and the game-box page it opens.
     */
    public static class Item {
        /**
         * Fields start null; nothing here fills them.
         */
        public String id;
        public String url;
        public String title;
        public String tabId;
        public String imagePath;
    }
}
