package page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static page.FormTagsPageTest.error;
import static page.FormTagsPageTest.page;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job C3: the grid tag in each of its formats, run as a compiled page runs it.
 */
public class GridTagPageTest {

	private static final String[] PEOPLE = { "query people id,name", "row 1,Ann", "row 2,Bob & Co" };

	private static String[] with(String[] first, String... more) {
		String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	@Test
	public void htmlGridFromAQuery() throws Exception {
		String html = page(with(PEOPLE, "window name=w title=People", "form name=f", "grid name=g query=people format=html height=200 maxrows=5",
				"gridcolumn name=name header=\"Who\"", "gridcolumn name=id headericon=/i.png", "end", "input name=go type=submit value=Send",
				"end", "end"));
		assertTrue(html, html.contains("<div id=\"cfgrid1\" style=\"border: 1px solid #cccccc; overflow: hidden;height:200px;\"></div>"));
		assertTrue(html, html.contains("src=\"/CFIDE/scripts/ajax/package/cfgrid.js\""));
		assertTrue(html, html.contains("var _cf_gridColModel = [{header:'Who','colName':'NAME'"));
		assertTrue(html, html.contains("var _cf_gridData = [['Ann','1',1],['Bob & Co','2',2]];"));
		assertTrue(html, html.contains("ColdFusion.Grid.init('g','__CFGRID__f__g',null,false,false,true,"));
		assertTrue(html, html.contains("ColdFusion.Event.registerOnLoad(_cf_cfgrid_initAjaxGrid_1);"));
		assertTrue(html, html.contains("{header:'\\u003Cimg style=\"background-repeat:no-repeat;overflow:hidden;margin-left:2px;vertical-align:middle;\" src=\"/i.png\"/>','colName':'ID'"));
		assertTrue(html, html.matches("(?s).*ColdFusion\\.Grid\\.init\\('g'[^\n]*,true\\);\n.*"));
		assertTrue(html, html.contains("ColdFusion.setSubmitClicked('f','go');"));
	}

	@Test
	public void htmlGridFromRowsAndColumns() throws Exception {
		String html = page("form name=f", "grid name=g format=html", "gridcolumn name=sku", "gridcolumn name=qty",
				"gridrow data=\"A1,5\"", "gridrow data=\"B2;7\" delimiter=\";\"", "end", "end");
		assertTrue(html, html.contains("var _cf_gridData = [['A1','5',1],['B2','7',2]];"));
	}

	@Test
	public void appletGridIsAnObjectForIEAndAnEmbedElsewhere() throws Exception {
		String[] grid = with(PEOPLE, "form name=f", "grid name=g query=people", "gridcolumn name=name", "end", "end");
		String ie = page(with(new String[] { "CGI.HTTP_USER_AGENT=Mozilla/4.0 (compatible; MSIE 8.0)" }, grid));
		assertTrue(ie, ie.contains("<object classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\" width=\"300\" height=\"300\">"));
		assertTrue(ie, ie.contains("<param name=\"cell1_0\" value=\"Bob &amp; Co\" />\n<param name=\"rows\" value=\"2\" />"));
		String other = page(with(new String[] { "CGI.HTTP_USER_AGENT=Mozilla/5.0 (X11)" }, grid));
		assertTrue(other, other.contains("<embed type=\"application/x-java-applet\" code=\"coldfusion.applets.CFGridApplet.class\""));
		assertTrue(other, other.contains("<noembed><b> Browser must support Java"));
		assertTrue(page(grid).contains("<embed type=\"application/x-java-applet\""));
	}

	@Test
	public void xmlGridIsStoredInThePage() throws Exception {
		String html = page(with(PEOPLE, "form name=f", "grid name=g query=people format=xml", "end", "end", "output g"));
		assertTrue(html, html.contains("<column display=\"true\" header=\"name\" name=\"name\"/>"));
		assertTrue(html, html.contains("<cell>Bob &amp; Co</cell>"));
	}

	@Test
	public void flashGridRunsTheCompiler() throws Exception {
		String html = page(with(PEOPLE, "form name=f", "grid name=g query=people format=flash", "gridcolumn name=name header=Who", "end", "end",
				"output g"));
		String movie = html.substring(html.indexOf("/CFIDE/flashforms/") + 18, html.indexOf(".swf"));
		String mxml = new String(Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"), "flashforms/" + movie + ".mxml").toPath()));
		assertTrue(mxml, mxml.contains("<mx:DataGridColumn dataField=\"name\" headerText=\"Who\" visible=\"true\" />"));
		assertTrue(mxml, mxml.contains("<mx:FlashVar name=\"__g_cacheid\" value=\"__cfform_f_g\" />"));
		assertTrue(html, html.contains("<mx:DataGrid id=\"g\" width=\"300\" height=\"300\">"));
	}

	@Test
	public void gridErrors() throws Exception {
		assertTrue(error(with(PEOPLE, "form name=f", "grid name=g query=people", "gridcolumn name=nope", "end", "end"))
				.contains("NOPE is not in the query people"));
		assertTrue(error("form name=f", "grid name=g format=pdf", "end", "end").contains("[HTML, APPLET, FLASH, XML], not \"pdf\""));
		assertEquals("Grid no column", error("form name=f", "grid name=g format=html", "end", "end"));
		assertTrue(error("form name=f", "grid name=g query=none", "end", "end").contains("QUERY attribute, \"none\""));
		assertEquals("Empty grid name", error("form name=f", "grid name=\"\"", "end", "end"));
		assertEquals("Grid bind not allowed", error("form name=f", "grid name=g bind={x}", "end", "end"));
		assertEquals("Multiple auto expand column", error(with(PEOPLE, "form name=f", "grid name=g query=people format=html",
				"gridcolumn name=id autoexpand=yes", "gridcolumn name=name autoexpand=yes", "end", "end")));
		assertEquals("Missing reserved words: missing words = cfgridpagesize,cfgridsortcolumn,cfgridsortdirection; attribute = BIND", error("form name=f", "grid name=g format=html bind=\"url:x.cfm?p={cfgridpage}\"",
				"gridcolumn name=a", "end", "end"));
	}
}
