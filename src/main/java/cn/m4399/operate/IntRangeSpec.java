/*
 * Parses a textual integer spec into either a continuous range ("3-7") or a sorted set of discrete
 * values ("9,2,5"). It then answers membership and at-least queries against that spec. parse picks
 * the subclass, and each constructor fills minValue and maxValue. contains uses only those bounds,
 * while matches and the AtLeast queries are subclass-specific and return NO_MATCH when nothing
 * fits.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Predicate;

import java.util.Arrays;

abstract class IntRangeSpec {
    static final int NO_MATCH = -1;

    int maxValue;
    int minValue;

    static IntRangeSpec parse(String s) {
        // Spaces are stripped first, so " 1 , 4 " parses like "1,4". Any comma makes the spec
        // discrete; otherwise the text is split on hyphens. A part that is not an integer makes
        // the constructors throw NumberFormatException.
        final String sp = s.replace(" ", "");
        if (sp.contains(",")) {
            return new DiscreteRange(sp.split(","));
        } else {
            return new ContinuousRange(sp.split("-"));
        }
    }

    abstract boolean matches(int value);

    abstract int lastAtLeast(int value);

    abstract int firstAtLeast(int value);

    boolean contains(int value) {
        return value >= minValue && value <= maxValue;
    }

    public static class ContinuousRange extends IntRangeSpec {
        ContinuousRange(String[] range) {
            // Only the first and last parts count: "3-7" gives min 3 and max 7, and a lone "7"
            // gives min and max both 7.
            minValue = Integer.parseInt(range[0]);
            maxValue = Integer.parseInt(range[range.length - 1]);
        }

        @Override
        boolean matches(int value) {
            return contains(value);
        }

        @Override
        int lastAtLeast(int value) {
            return value > maxValue ? NO_MATCH : value;
        }

        @Override
        int firstAtLeast(int value) {
            // Clamps up to the lower bound. For 3-7, firstAtLeast(1) is 3, firstAtLeast(5) is 5
            // and firstAtLeast(8) is NO_MATCH.
            return value > maxValue ? NO_MATCH : Math.max(value, minValue);
        }

        @Override
        public String toString() {
            return "Continuous{min=" + minValue + ", max=" + maxValue + "}";
        }
    }

    public static class DiscreteRange extends IntRangeSpec {
        private final int[] range;

        DiscreteRange(String[] range) {
            this.range = new int[range.length];
            for (int i = 0; i < range.length; i++) {
                this.range[i] = Integer.parseInt(range[i]);
            }
            // Sorting makes the first and last elements the bounds, so the forward scan returns
            // the smallest qualifying value and the backward scan the largest.
            Arrays.sort(this.range);
            minValue = this.range[0];
            maxValue = this.range[this.range.length - 1];
        }

        private int findFirstMatch(final Predicate<Integer> p) {
            for (int d : range) {
                if (p.test(d)) {
                    return d;
                }
            }
            return NO_MATCH;
        }

        private int findLastMatch(final Predicate<Integer> p) {
            // The loop stops after index 0, since NO_MATCH is -1.
            for (int i = range.length - 1; i > NO_MATCH; --i) {
                if (p.test(range[i])) {
                    return range[i];
                }
            }
            return NO_MATCH;
        }

        @Override
        boolean matches(final int value) {
            return findFirstMatch(new Predicate<Integer>() {
                @Override
                public boolean test(Integer v) {
                    return value == v;
                }
            }) != NO_MATCH;
        }

        /**
         * Picks the largest element that is at least value: for [2,5,9], lastAtLeast(3) is 9 and
         * lastAtLeast(10) is NO_MATCH.
         */
        @Override
        int lastAtLeast(final int value) {
            return findLastMatch(new Predicate<Integer>() {
                @Override
                public boolean test(Integer v) {
                    return value <= v;
                }
            });
        }

        /**
         * Picks the smallest element that is at least value: for [2,5,9], firstAtLeast(3) is 5.
         */
        @Override
        int firstAtLeast(final int value) {
            return findFirstMatch(new Predicate<Integer>() {
                @Override
                public boolean test(Integer v) {
                    return value <= v;
                }
            });
        }

        @Override
        public String toString() {
            return "Discrete{range=" + Arrays.toString(range) + "}";
        }
    }
}
