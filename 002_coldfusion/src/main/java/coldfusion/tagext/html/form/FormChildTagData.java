package coldfusion.tagext.html.form;

/**
 * What a form keeps of each child tag once the tag has run: what its end needs for the page's
 * validation script (the rules of the on-blur check, and the tag's own check and error functions).
 */
public class FormChildTagData {

	final String name;
	final String type;
	final boolean required;
	final String message;
	final String validate;
	final boolean validateAtSubmit;
	final String pattern;
	final Object min;
	final Object max;
	final int maxLength;
	final String onValidate;
	final String onError;

	FormChildTagData(FormChildTag tag) {
		name = tag.name;
		type = tag.type;
		required = tag.required;
		message = tag.message;
		validate = tag.validate;
		validateAtSubmit = tag.validateAt_onSubmit;
		pattern = tag.pattern;
		min = tag.min;
		max = tag.max;
		maxLength = tag.maxLength;
		onValidate = tag.onValidate;
		onError = tag.onError;
	}
}
