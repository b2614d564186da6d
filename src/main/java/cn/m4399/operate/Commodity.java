/*
 * Builds a label from a base value plus optional sub and extra parts, set through chainable
 * setters that change this instance and return it. The label comes out either as a plain joined
 * string or as HTML-parsed text, and empty parts are skipped in both forms.
 */
package cn.m4399.operate;

import android.text.Html;
import android.text.TextUtils;

public class Commodity {
    private final String base;
    private String subValue, extraValue;

    Commodity(String base) {
        this.base = base;
    }

    Commodity withExtra(String extra) {
        this.extraValue = extra;
        return this;
    }

    /**
     * Parts are joined with spaced pluses before HTML parsing: base "A", sub "B" and extra "C"
     * give "A + B + C", and with an empty sub the result is "A + C".
     */
    public CharSequence toHtml() {
        String html = base;

        if (!TextUtils.isEmpty(subValue)) {
            html = base + " + " + subValue;
        }

        if (!TextUtils.isEmpty(extraValue)) {
            html += " + " + extraValue;
        }

        return Html.fromHtml(html);
    }

    Commodity withSub(String sub) {
        this.subValue = sub;
        return this;
    }

    /**
     * Uses the same join as toHtml but without spaces and without parsing, so base "A" with only
     * extra "C" gives "A+C".
     */
    public String value() {
        String v = base;

        if (!TextUtils.isEmpty(subValue)) {
            v = base + "+" + subValue;
        }

        if (!TextUtils.isEmpty(extraValue)) {
            v += "+" + extraValue;
        }

        return v;
    }

    @Override
    public String toString() {
        return "Commodity{" +
                "value='" + value() + '\'' +
                ", text='" + toHtml() + '\'' +
                '}';
    }
}
