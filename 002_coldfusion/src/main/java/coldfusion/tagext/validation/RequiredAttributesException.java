/*
 * Reports a tag missing required attributes; the attributes text appears as given, e.g. NAME for
 * CFFORM.
 */
package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

public class RequiredAttributesException extends TagValidationException {

	public RequiredAttributesException(String tag, String attributes) {
		super("Attribute validation error for tag " + tag.toUpperCase() + ": it requires the attribute(s) " + attributes + ".");
	}
}
