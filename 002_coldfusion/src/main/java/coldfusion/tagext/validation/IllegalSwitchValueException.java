/*
 * Reports a value outside a fixed set. For FormTag's format the message reads "The valid values
 * are [HTML, FLASH, XML]", followed by the rejected value quoted exactly as given.
 */
package coldfusion.tagext.validation;

import java.util.List;

import coldfusion.compiler.validation.TagValidationException;

public class IllegalSwitchValueException extends TagValidationException {

	public IllegalSwitchValueException(String tag, String attribute, String value, List validValues) {
		super("Attribute validation error for tag " + tag.toUpperCase() + ": the value of the " + attribute.toUpperCase()
				+ " attribute is invalid. The valid values are " + validValues + ", not \"" + value + "\".");
	}
}
