package org.cybetro.toolkit.conditions;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.condition.Condition;

/**
 * Ant condition that is true when arg1 is greater than arg2.
 */
public class GreatCondition implements Condition {

    private double arg1;

    private double arg2;

    public void setArg1(String in) {

        try{
            // Input like "12.5 ms" fails here and falls back to 12.5; input with no number first
            // then throws NumberFormatException.
            this.arg1 = Double.parseDouble(in.trim());
        }catch (Exception e){
            // fall back to the leading number before the first space
            this.arg1 = Double.parseDouble(in.trim().split(" ")[0]);
        }


    }

    public void setArg2(String in) {

        try{
            this.arg2 = Double.parseDouble(in.trim());
        }catch (Exception e){
            // fall back to the leading number before the first space
            this.arg2 = Double.parseDouble(in.trim().split(" ")[0]);
        }

    }

    public boolean eval() throws BuildException {

        // Equal values or a NaN operand give false; an unset argument counts as 0.0.
        return this.arg1 > this.arg2;

    }

}
