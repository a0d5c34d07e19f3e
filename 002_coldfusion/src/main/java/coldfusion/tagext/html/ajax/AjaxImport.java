package coldfusion.tagext.html.ajax;

/**
 * A tag's scripts and style sheets, imported into the page once.
 */
public interface AjaxImport {

	void generateImports(String tagName, HtmlAssembler htmlAssembler);
}
