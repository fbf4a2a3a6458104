/*
 * Tests whether a rule, compiled as an org.apache.regexp RE pattern, matches the given text; a
 * rule that fails to compile is printed and counts as no match.
 */
package org.cybetro.toolkit.gtlf.env;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class ExprMatcher {

    public static boolean checkMatch(String source_text, String rule) {

        boolean match = false;

        try {
            RE rule_re = new RE(rule);
            match = rule_re.match(source_text);
            if (match) {
                return true;
            }
        } catch (RESyntaxException ex) {
            System.out.println("Illegal rule: " + rule);
        }
        return false;
    }
}
