package coldfusion.tagext.html.form;

/**
 * A form's copy of an input tag: with its mask, for the form's mask script.
 */
public class InputTagData extends FormChildTagData {

	final String mask;

	InputTagData(InputTag tag) {
		super(tag);
		mask = tag.getMask();
	}
}
