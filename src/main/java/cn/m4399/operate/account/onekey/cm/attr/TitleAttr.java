/*
 * Reads the title text size and color from a title layout. parseXml walks every start tag, reads
 * its id through AttrLoader.readId, and parses the attributes of tags matching
 * ct_account_webview_title. inflateSafely wraps it so XML and I/O errors are printed and ignored.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.ResUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TitleAttr extends AttrParser {
    int textSize;
    int textColor;

    @Override
    void applyAttribute(String name, String value, int resourceId) {
        if ("textSize".equals(name)) {
            // Defaults to 16 when unreadable.
            textSize = parseSp(value, 16);

        } else if ("textColor".equals(name)) {
            // A bad color falls back to 0xff333333. A missing textColor attribute leaves 0.
            textColor = parseColor(value, 0xff333333);
        }
    }

    @Override
    boolean matchesId(int id) {
        return ResUtils.id("ct_account_webview_title") == id;
    }

    void inflateSafely(int res) {
        // Only XmlPullParserException and IOException are caught. A missing layout resource throws
        // an unchecked exception that propagates.
        try {
            parseXml(res);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void parseXml(int resId) throws XmlPullParserException, IOException {
        XmlResourceParser parser = ResUtils.resources().getXml(resId);

        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                int id = AttrLoader.readId(parser);
                // An id of 0 marks a tag without an id, which is skipped.
                if (id != 0 && matchesId(id)) {
                    parseAttributes(parser);
                }
            }
            // Advances on every event, so the loop always reaches END_DOCUMENT.
            parser.next();
        }
    }

    @Override
    public String toString() {
        return "CmPrivacyActivity{" + "titleTvSize=" + textSize + ", titleTvColor=" +
                textColor + '}';
    }
}
