/*
 * Scans a layout resource's XML events in one pass and gives each start tag that has an id to
 * every parser whose matchesId accepts it, so several parsers can read the same tag.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.ResUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a layout's XML once and hands each tag to the parsers that match its id.
 */
class AttrLoader {
    void load(int layout, AttrParser... parsers) {
        try {
            XmlResourceParser parser = ResUtils.resources().getXml(layout);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    int id = readId(parser);
                    for (AttrParser attrParser : parsers) {
                        // Tags without an id (0) are skipped.
                        if (id != 0 && attrParser.matchesId(id)) {
                            attrParser.parseAttributes(parser);
                        }
                    }
                }
                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The tag's android:id, or 0.
     */
    static int readId(XmlResourceParser parser) {
        for (int i = 0, l = parser.getAttributeCount(); i < l; i++) {
            // Matches the attribute name only, in any namespace. getAttributeResourceValue gives
            // the referenced resource id, or 0 when the value is not a reference.
            if ("id".equals(parser.getAttributeName(i))) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }
}
