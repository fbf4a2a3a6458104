package org.cybetro.toolkit.gtlf.util.xml;

/**
 * Escaping of text for XML element content, attribute values and CDATA sections.
 */
public final class XMLUtil {

    private XMLUtil() {
    }

    /**
     * Escapes the five XML special characters to entities and drops the characters that XML 1.0
     * does not allow, such as the ESC of coloured test output.
     *
     * @param in text, may be null
     * @return escaped text, or null for null
     */
    public static String escape(String in) {
        if (in == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(in.length());
        for (int i = 0; i < in.length(); i++) {
            sb.append(escape(in.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * @param c character
     * @return the entity for an XML special character, "" for a character XML 1.0 does not
     *         allow, else the character itself
     */
    public static String escape(char c) {
        switch (c) {
        case '&':
            return "&amp;";
        case '<':
            return "&lt;";
        case '>':
            return "&gt;";
        case '"':
            return "&quot;";
        case '\'':
            return "&apos;";
        default:
            return isAllowed(c) ? String.valueOf(c) : "";
        }
    }

    /**
     * The inverse of {@link #escape(String)}.
     *
     * @param in escaped text, may be null
     * @return text with the entities replaced by their characters
     */
    public static String unEscapeIt(String in) {
        if (in == null) {
            return null;
        }
        return in.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Makes text safe inside a CDATA section: a "]]&gt;" is split over two sections and the
     * characters XML 1.0 does not allow are dropped.
     *
     * @param in text, may be null
     * @return text to put between "&lt;![CDATA[" and "]]&gt;"
     */
    public static String escapeCDATATag(String in) {
        if (in == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(in.length());
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (isAllowed(c)) {
                sb.append(c);
            }
        }
        return sb.toString().replace("]]>", "]]]]><![CDATA[>");
    }

    private static boolean isAllowed(char c) {
        return c >= 0x20 ? c < 0xFFFE : c == '\t' || c == '\n' || c == '\r';
    }
}
