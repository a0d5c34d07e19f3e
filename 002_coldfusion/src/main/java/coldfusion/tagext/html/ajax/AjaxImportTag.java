package coldfusion.tagext.html.ajax;

import java.util.Map;

/**
 * Imports what a tag needs into the page, by the tag's name.
 */
public class AjaxImportTag {

	private static final Map<String, AjaxImport> IMPORTERS = Map.of(AjaxGridHelper.IMPORT_TAGNAME, new AjaxGridHelper());

	public static void generateImports(String tagName, HtmlAssembler htmlAssembler) {
		AjaxImport importer = IMPORTERS.get(tagName.toUpperCase());
		if (importer == null)
			throw new IllegalArgumentException("No imports for the tag " + tagName);
		importer.generateImports(tagName, htmlAssembler);
	}
}
