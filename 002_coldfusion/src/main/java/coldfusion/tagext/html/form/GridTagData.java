package coldfusion.tagext.html.form;

/**
 * A form's copy of a grid tag, with the markup the grid wrote.
 */
public class GridTagData extends FormChildTagData {

	String body;

	GridTagData(GridTag tag) {
		super(tag);
	}
}
