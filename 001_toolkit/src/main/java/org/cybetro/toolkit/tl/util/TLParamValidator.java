/*
 * Carries ParamValidator's behaviour unchanged, adding no members of its own.
 */
package org.cybetro.toolkit.tl.util;

import org.cybetro.toolkit.gtlf.util.ParamValidator;

public class TLParamValidator extends ParamValidator {
}
