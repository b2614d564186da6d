/*
 * Holds one shared Anchor whose direction is package-visible and can be changed; until it is set,
 * int's default of 0 puts the ball at the middle of the left edge.
 */
package cn.m4399.operate.extension.fab;

/**
 * Where a ball with no saved position shows first.
 */
class FloatBallDefaults {
    static final Anchor anchor = new Anchor();

    static class Anchor {
        /**
         * The game's pop window position: 0 the left edge, 1 the bottom, 2 the right edge, 3 the
         * top, each at its middle; any other value, near the top left corner.
         */
        int direction;
    }
}
