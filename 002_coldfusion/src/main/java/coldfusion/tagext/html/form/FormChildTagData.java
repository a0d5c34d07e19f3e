package coldfusion.tagext.html.form;

/**
 * What a form keeps of each child tag once the tag has run: what its end needs for the page's
 * validation script.
 */
public class FormChildTagData {

	final String name;
	final String type;
	final boolean required;
	final String message;
	final String validate;
	final boolean validateAtSubmit;

	FormChildTagData(FormChildTag tag) {
		name = tag.name;
		type = tag.type;
		required = tag.required;
		message = tag.message;
		validate = tag.validate;
		validateAtSubmit = tag.validateAt_onSubmit;
	}
}
