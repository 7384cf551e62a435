package com.zenvivik.android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tidies the HTML that Html.toHtml writes before it is posted.
 */
public class HtmlUtils {

    private static final Pattern ENTITY = Pattern.compile("&#(\\d+);");

    /**
     * Drops the dir="ltr" attributes and the trailing newlines, and turns the numeric entities
     * (Html.toHtml writes every Chinese character as one) back into characters.
     */
    public static String formatHtml(String html) {
        html = html.replace(" dir=\"ltr\"", "").replace(" dir=\"rtl\"", "").trim();
        Matcher m = ENTITY.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1))))));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
