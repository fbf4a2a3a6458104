package org.cybetro.toolkit.tl.diff;

import java.util.Objects;

import org.cybetro.toolkit.tl.TLTestResult;
import org.cybetro.toolkit.tl.util.TLUtils;

public class TlDiffMaker extends DiffMaker {

	/**
	 * Two results match when TLUtils.areDuplicates reports them as duplicates. In strict mode,
	 * testunit, logicalname, testcasename, exectime and result must all be the same instead.
	 */
	protected boolean sameResult(TLTestResult iresultLeft, TLTestResult iresultRight) {
		if (strict) {
			return Objects.equals(iresultLeft.getTestUnitName(), iresultRight.getTestUnitName())
					&& Objects.equals(iresultLeft.getLogicalName(), iresultRight.getLogicalName())
					&& Objects.equals(iresultLeft.getTestCaseName(), iresultRight.getTestCaseName())
					&& Objects.equals(iresultLeft.getStatus(), iresultRight.getStatus())
					&& TLUtils.getTimeFromString(iresultLeft.getExecTime(), iresultLeft.getTimeFormat())
						== TLUtils.getTimeFromString(iresultRight.getExecTime(), iresultRight.getTimeFormat());
		}
		return TLUtils.areDuplicates(iresultLeft, iresultRight);
	}
	
}
