// A plain stand-in for the China Mobile one-key sign-in SDK (its auth page theme and the builder of it), written for this project from its callers; not the vendor's code.
package com.cmic.gen.sdk.view;

import android.view.View;

/**
 * How the auth page looks. The stand-in page draws the title bar, the login text, the privacy
 * box and text, the extra view and the loading; the other styling is taken and not drawn.
 */
public class a_2 {
    int titleLayout;
    String backViewName;
    String loginText;
    boolean privacyChecked;
    String privacyText;
    String uncheckedToast;
    View extraView;
    f loading;

    public static class b_2 {
        private final a_2 config = new a_2();

        /** The title bar's layout, and the name of its back view's id. */
        public b_2 a(int titleLayout, String backViewName) {
            config.titleLayout = titleLayout;
            config.backViewName = backViewName;
            return this;
        }

        /** The login button's text, colour, size and boldness. */
        public b_2 a(String text, int color, int size, boolean bold) {
            config.loginText = text;
            return this;
        }

        /** Whether the privacy box starts ticked. */
        public b_2 c(boolean checked) {
            config.privacyChecked = checked;
            return this;
        }

        /**
         * The privacy text ("$$运营商条款$$" stands for the operator's terms), and up to four
         * clauses named in it, each a name and its address (the page does not link them).
         */
        public b_2 a(String text, String name1, String url1, String name2, String url2,
                     String name3, String url3, String name4, String url4) {
            config.privacyText = text;
            return this;
        }

        /** The toast when login is tapped with the privacy box unticked. */
        public b_2 a(String uncheckedToast) {
            config.uncheckedToast = uncheckedToast;
            return this;
        }

        /** A view of the app's, shown below the login button. */
        public b_2 a(View extraView) {
            config.extraView = extraView;
            return this;
        }

        public b_2 a(f loading) {
            config.loading = loading;
            return this;
        }

        // Styling: taken, not drawn by this stand-in.

        public b_2 a(boolean b) {
            return this;
        }

        public b_2 b(boolean b) {
            return this;
        }

        public b_2 d(boolean b) {
            return this;
        }

        public b_2 a(int i) {
            return this;
        }

        public b_2 b(int i) {
            return this;
        }

        public b_2 c(int i) {
            return this;
        }

        public b_2 d(int i) {
            return this;
        }

        public b_2 e(int i) {
            return this;
        }

        public b_2 f(int i) {
            return this;
        }

        public b_2 g(int i) {
            return this;
        }

        public b_2 h(int i) {
            return this;
        }

        public b_2 i(int i) {
            return this;
        }

        public b_2 j(int i) {
            return this;
        }

        public b_2 k(int i) {
            return this;
        }

        public b_2 b(String s) {
            return this;
        }

        public b_2 c(String s) {
            return this;
        }

        public b_2 d(String s) {
            return this;
        }

        public b_2 a(int i, boolean b) {
            return this;
        }

        public b_2 b(int i, boolean b) {
            return this;
        }

        public b_2 a(int i, int j) {
            return this;
        }

        public b_2 b(int i, int j) {
            return this;
        }

        public b_2 c(int i, int j) {
            return this;
        }

        public b_2 d(int i, int j) {
            return this;
        }

        public b_2 a(String checked, String unchecked, int width, int height) {
            return this;
        }

        public b_2 a(int textSize, int textColor, int clauseColor, boolean bold, boolean underline) {
            return this;
        }

        public a_2 a() {
            return config;
        }
    }
}
