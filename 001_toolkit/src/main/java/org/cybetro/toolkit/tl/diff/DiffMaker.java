/*
 * Reports the differences between two test logs by walking their "test-result" elements side by
 * side. diff turns each element into a TLInternalTestResult through initResult and asks the
 * subclass's sameResult whether the current left and right results match. On a match, both
 * positions advance. On a mismatch, the result with the earlier execution time is printed under a
 * marker line as missing from the other side, and only that side advances, so both lists are
 * expected in execution-time order. All report lines go to the shared writer, which diff flushes
 * once at the end.
 */
package org.cybetro.toolkit.tl.diff;

import java.io.PrintWriter;

import org.cybetro.toolkit.gtlf.GTLFDocument;
import org.cybetro.toolkit.gtlf.LogDocument;
import org.cybetro.toolkit.tl.TLConstants;
import org.cybetro.toolkit.tl.TLInternalTestResult;
import org.cybetro.toolkit.tl.TLTestResult;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class DiffMaker implements TLConstants {

	/**
	 * Printed before a right-side result with no match on the left; missingFromRight marks the
	 * opposite case.
	 */
	protected static final String missingFromLeft = ">>>>>>>>>>>>>>>";
	protected static final String missingFromRight = "<<<<<<<<<<<<<<<";
	public static final String sep = System.getProperty("line.separator");
	private PrintWriter pw = null;
	/**
	 * Read by subclasses in sameResult to choose the comparison rule.
	 */
	protected boolean strict = false;

	public DiffMaker() {
		// This writer does not flush on println, so output appears when diff flushes.
		pw = new PrintWriter(System.out);
	}

	public DiffMaker(PrintWriter pw) {
		this.pw = pw;
	}

	public void diff(LogDocument left, LogDocument right) {
		System.out.println("Running result diff between " + left.getName() + " and " + right.getName());

		NodeList nlLeft = left.getRoot().getElementsByTagName("test-result");
		NodeList nlRight = right.getRoot().getElementsByTagName("test-result");
		int leftPos = 0;
		int rightPos = 0;
		int leftLen = nlLeft.getLength();
		int rightLen = nlRight.getLength();
		Node tempLeftNode = null;
		Node tempRightNode = null;
		TLInternalTestResult tempLeft = null;
		TLInternalTestResult tempRight = null;
		
		// walk both result lists in parallel, ordered by execution time,
		// and report results that appear on one side only
		boolean leftAllChecked = leftLen == 0;
		boolean rightAllChecked = rightLen == 0;
		while (!leftAllChecked || !rightAllChecked) {
			Node leftNode = nlLeft.item(leftPos);
			TLInternalTestResult iresultLeft;
			// A position does not move on every pass, so the parsed result is cached and rebuilt
			// only when the node at the position changes.
			if (leftNode ==  tempLeftNode) {
				iresultLeft = tempLeft;
			} else {
				iresultLeft = initResult(leftNode, left);
				tempLeftNode = leftNode;
				tempLeft = iresultLeft;
			}

			Node rightNode = nlRight.item(rightPos);
			TLInternalTestResult iresultRight;
			if (rightNode ==  tempRightNode) {
				iresultRight = tempRight;
			} else {
				iresultRight = initResult(rightNode, right);
				tempRightNode = rightNode;
				tempRight = iresultRight;
			}
			
			// A position never moves past the last index; the AllChecked flag records that this
			// last item was already consumed, or that the side has no items, so items left on the
			// other side are reported as missing.
			if (leftAllChecked) {
				pw.println(missingFromLeft);
				pw.println(iresultRight.getShortIdentifier());
				if (rightPos == rightLen - 1) {
					rightAllChecked = true;
				} else {
					rightPos++;
				}
				continue;
			}


			if (rightAllChecked) {
				pw.println(missingFromRight);
				pw.println(iresultLeft.getShortIdentifier());
				if (leftPos == leftLen - 1) {
					leftAllChecked = true;
				} else {
					leftPos++;
				}
				continue;
				
			}
			
			if (sameResult(iresultLeft, iresultRight)) {
				if (leftPos == leftLen - 1) {
					leftAllChecked = true;
				} else {
					leftPos++;
				}
				if (rightPos == rightLen - 1) {
					rightAllChecked = true;
				} else {
					rightPos++;
				}
				
				continue;
			}

			// Example: left times [1, 3] and right [1, 2, 3], where the pairs at time 1 and time 3
			// match. After the first match, 3 is not below 2, so the right result at 2 is printed
			// as missing from the left and only the right side advances; then the 3s match and
			// both sides finish. Equal times that do not match take the else branch.
			if (iresultLeft.getExecTimeInMillis() < iresultRight.getExecTimeInMillis()) {
				pw.println(missingFromRight);
				pw.println(iresultLeft.getShortIdentifier());
				if (leftPos == leftLen - 1) {
					leftAllChecked = true;
				} else {
					leftPos++;
				}
				continue;
			} else {
				pw.println(missingFromLeft);
				pw.println(iresultRight.getShortIdentifier());
				if (rightPos == rightLen - 1) {
					rightAllChecked = true;
				} else {
					rightPos++;	
				}
			}
		}
		pw.flush();
	}

	protected abstract boolean sameResult(TLTestResult iresultLeft, TLTestResult iresultRight);

	private TLInternalTestResult initResult(Node item, LogDocument doc) {
		TLInternalTestResult result = new TLInternalTestResult();
		// Only GTLF documents supply their own time format; it is set before init(item), so it is
		// already in place when the node is read.
		if (doc instanceof GTLFDocument) {
			result.setTimeFormat(((GTLFDocument) doc).getGtlfTimeFormat());
		}		
		result.init(item);
		
		return result;
	}


	public void setWriter(PrintWriter pw) {
		this.pw = pw;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}
}
