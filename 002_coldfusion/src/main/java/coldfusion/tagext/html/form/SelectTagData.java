package coldfusion.tagext.html.form;

import java.util.List;
import java.util.Vector;

/**
 * A form's copy of a select tag: with its selected values and its options for the rich-client and XML forms.
 */
public class SelectTagData extends FormChildTagData {

	List selected;
	Vector mergedOptions;

	SelectTagData(SelectTag tag) {
		super(tag);
	}

	void setMergedOptions(Vector options) {
		mergedOptions = options;
	}
}
