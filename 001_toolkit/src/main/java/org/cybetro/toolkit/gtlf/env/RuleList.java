package org.cybetro.toolkit.gtlf.env;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of regex rules and their targets. Order matters, because the first matching node
 * wins.
 */
public class RuleList {

	List ruleList = new ArrayList();

	public static ExprMatcher exprMatcher = new ExprMatcher();

	/**
	* Return all the targets of this rule list. Used mainly to get a list of all the values that a certain
	* environment feature could take (eg OS).
	**/
	public String[] getAllTargets() {

		ArrayList alist = new ArrayList();

		Iterator iter = ruleList.iterator();
		RuleNode rn;
		while (iter.hasNext()) {
			rn = (RuleNode) iter.next();
			alist.add(rn.target);
		}
		// An empty list gives an empty array, not null.
		return (String []) alist.toArray(new String[] {});
	}

	/**
	* Return the target of the first rule whose expression matches the input, or whose
	* target equals the input ignoring case; NULL if none does.
	**/
	public String getMatchedTarget(String text) {

		// A null input never matches any rule.
		if (text == null) return null;

		Iterator iter = ruleList.iterator();
		RuleNode rn;
        String matched_target = null;

		while (iter.hasNext()) {

			rn = (RuleNode) iter.next();

			// For each node the regex is tried before the case-insensitive target comparison. An
			// earlier node therefore wins over a later node whose target equals the input.
			boolean matched = ExprMatcher.checkMatch(text, rn.rule);
			if (matched) {
				matched_target = rn.target;
				return matched_target;
			} else if (rn.target.equalsIgnoreCase(text)) {
				return rn.target;
			}
		}

		return matched_target;
	}

	/**
	* Add a rule and target to the end of the ruleList.
	**/
	public void addRule(String rule, String target) {

		// Null pairs are dropped with a message, so every stored node has non-null fields.
		if (rule == null || target == null) {
			System.out.println("A rule and target must both be non-null.");
			return;
		}

		RuleNode rn = new RuleNode(rule, target);
		ruleList.add(rn);

	}

	class RuleNode {
		String rule;
		String target;

		public RuleNode(String inRule, String inTarget) {
			this.rule = inRule;
			this.target = inTarget;
		}
	}
}
