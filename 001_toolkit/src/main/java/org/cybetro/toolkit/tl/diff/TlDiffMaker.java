package org.cybetro.toolkit.tl.diff;

import org.cybetro.toolkit.tl.TLTestResult;
import org.cybetro.toolkit.tl.util.TLUtils;

public class TlDiffMaker extends DiffMaker {

	/**
	 * Two results match exactly when TLUtils.areDuplicates reports them as duplicates.
	 */
	protected boolean sameResult(TLTestResult iresultLeft, TLTestResult iresultRight) {
		return TLUtils.areDuplicates(iresultLeft, iresultRight);
	}
	
}
