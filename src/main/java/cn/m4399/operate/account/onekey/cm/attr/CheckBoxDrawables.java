/*
 * Reads a checkbox selector XML and records the drawable names for its checked and unchecked
 * items. loadCheckboxDrawables walks every start tag, and each tag whose state_checked is "false"
 * or "true" sets the matching field from its drawable attribute. A state that never appears leaves
 * its field null. Any parse error sets both fields to the defaults.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.ResUtils;

import org.xmlpull.v1.XmlPullParser;

class CheckBoxDrawables {
    String uncheckedDrawable;
    String checkedDrawable;

    private String parseCheckedState(XmlResourceParser parser) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attrName = parser.getAttributeName(i);
            if ("state_checked".equals(attrName)) {
                return parser.getAttributeValue(i);
            }
        }
        // An empty result matches neither branch in the caller, so tags without state_checked are
        // skipped.
        return "";
    }

    private String parseDrawable(XmlResourceParser parser, String defaultDrawable) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            // The first drawable attribute wins. A literal value has resource id 0, so its name
            // falls back to the default.
            if ("drawable".equals(parser.getAttributeName(i))) {
                int id = parser.getAttributeResourceValue(i, 0);
                return AttrParser.getResourceName(id, defaultDrawable);
            }
        }
        return defaultDrawable;
    }

    void loadCheckboxDrawables(int selectorRes,
                               String defaultUnchecked, String defaultChecked) {
        try {
            XmlResourceParser parser = ResUtils.resources().getXml(selectorRes);
            // next() runs on every pass, including non-tag events, so the loop always advances
            // toward END_DOCUMENT.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String checkedState = parseCheckedState(parser);

                    // Parse the checked status
                    if ("false".equals(checkedState)) {
                        // A later item with the same state overwrites an earlier one.
                        uncheckedDrawable = parseDrawable(parser, defaultUnchecked);
                    } else if ("true".equals(checkedState)) {
                        checkedDrawable = parseDrawable(parser, defaultChecked);
                    }
                }
                parser.next();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Both fields are reset together, which discards anything parsed before the failure.
            uncheckedDrawable = defaultUnchecked;
            checkedDrawable = defaultChecked;
        }
    }
}
