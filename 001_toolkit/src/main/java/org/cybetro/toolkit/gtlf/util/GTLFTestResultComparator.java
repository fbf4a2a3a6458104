package org.cybetro.toolkit.gtlf.util;

import java.util.Comparator;

import org.cybetro.toolkit.gtlf.GTLFTestResult;

public class GTLFTestResultComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        if ((o1 instanceof GTLFTestResult) && (o2 instanceof GTLFTestResult)) {
            GTLFTestResult r1 = (GTLFTestResult) o1;
            GTLFTestResult r2 = (GTLFTestResult) o2;

            // Results that are equal compare as 0 before any field is examined.
            if (r1.equals(r2)) return 0;

            // if their date's are same then compare the logicalName
            // either date or logicalName  could be null.
            // A null date is the lesser. A null or equal logicalName falls back to toString order.
            if ((r1.getExecTime() == null && r2.getExecTime() == null) || (r1.getExecTime() != null && r1.getExecTime().equals(r2.getExecTime()))) {
                if (((r1.getLogicalName() != null && r2.getLogicalName() != null) && (r1.getLogicalName().compareTo(r2.getLogicalName()) < 0))) {
                    return -1;
                } else if (((r1.getLogicalName() != null && r2.getLogicalName() != null) && (r1.getLogicalName().compareTo(r2.getLogicalName()) > 0))) {
                    return 1;
                } else {
                    // Unequal results with the same time and name keep a fixed order, both ways.
                    return r1.toString().compareTo(r2.toString());
                }
            } else if ((r1.getExecTime() == null && r2.getExecTime() != null) || (r2.getExecTime() != null && r1.getExecTime().compareTo(r2.getExecTime()) < 0)) {
                return -1;
            } else if ((r1.getExecTime() != null && r2.getExecTime() == null) || (r1.getExecTime().compareTo(r2.getExecTime()) > 0)) {
                return 1;
            } else {
                // Returns -1 for any remaining pair.
                return -1;
            }

        } else {
            throw new IllegalArgumentException("Unsupported comparator arguments");
        }
    }
}
