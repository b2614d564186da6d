/*
 * Holds banners waiting for the visible one to close in one shared first-in first-out list:
 * Banner.show() appends, Banner.dismiss() takes the oldest, or null when empty.
 */
package cn.m4399.operate.component;

import java.util.LinkedList;
import java.util.Queue;

public class BannerQueue {
    private static final BannerQueue INSTANCE = new BannerQueue();

    public static BannerQueue getInstance() {
        return INSTANCE;
    }

    private final Queue<Banner> queue = new LinkedList<>();

    private void add(Banner toast) {
        queue.offer(toast);
    }

    void clear() {
        queue.clear();
    }

    void enqueue(Banner toast) {
        if (null != toast) {
            getInstance().add(toast);
        }
    }

    Banner next() {
        return queue.poll();
    }
}
