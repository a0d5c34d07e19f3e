package coldfusion.compiler.validation;

import coldfusion.runtime.ApplicationException;

/**
 * A tag's attributes or nesting are not valid.
 */
public class TagValidationException extends ApplicationException {

	public TagValidationException() {
	}

	public TagValidationException(String message) {
		super(message);
	}
}
