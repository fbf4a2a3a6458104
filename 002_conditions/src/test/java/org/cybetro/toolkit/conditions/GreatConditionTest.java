/*
 * Runs a build file that sets the property bigger when a exceeds b. The comparison must be numeric
 * and strict, and must read the number at the start of a value such as 12.5 ms.
 */
package org.cybetro.toolkit.conditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

public class GreatConditionTest {

    /** Runs the condition in a real Ant project; returns the property it set, or null. */
    private static String bigger(String a, String b) throws Exception {
        Project p = new Project();
        p.init();
        p.setUserProperty("a", a);
        p.setUserProperty("b", b);
        // configureProject runs the build file's top-level tasks, so the condition is evaluated
        // here and no target is executed.
        ProjectHelper.configureProject(p,
                new File(GreatConditionTest.class.getResource("/great-condition.xml").toURI()));
        return p.getProperty("bigger");
    }

    @Test
    public void setsThePropertyOnlyWhenTheFirstIsGreater() throws Exception {
        // As numbers 10 exceeds 9.5, though as strings 10 sorts first.
        assertEquals("true", bigger("10", "9.5"));
        assertNull(bigger("3", "20"));
        assertNull(bigger("4", "4"));
    }

    @Test
    public void readsTheLeadingNumberOfAValueWithAUnit() throws Exception {
        assertEquals("true", bigger("12.5 ms", "12.4"));
        assertNull(bigger("12.5 ms", "13 ms"));
    }
}
