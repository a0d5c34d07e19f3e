/*
 * Tests the runtime pieces the form tags use: NeoPageContext's stacked body contents and built-in
 * scopes, HtmlAssembler quoting, list functions, CSS unit checks and the output of bind
 * registration.
 */
package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringWriter;
import java.util.Map;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

import org.junit.Test;

import coldfusion.tagext.html.ajax.BindProcessor;
import coldfusion.tagext.html.ajax.HtmlAssembler;

/**
 * The runtime rules the form tags rest on: body contents over the page's buffer, scopes, quoting, lists, binds.
 */
public class PageRuntimeTest {

	@Test
	public void bodyContentReachesThePageOnlyWhenWrittenOut() throws Exception {
		StringWriter response = new StringWriter();
		NeoPageContext pc = new NeoPageContext(response, Map.of(), Map.of());
		JspWriter page = pc.getOut();
		page.print("<a>");
		BodyContent body = pc.pushBody();
		body.print("kept");
		BodyContent inner = pc.pushBody();
		inner.print("dropped");
		inner.clearBody();
		inner.print("inner");
		inner.writeOut(inner.getEnclosingWriter());
		assertEquals(body, pc.popBody());
		assertEquals("keptinner", body.getString());
		assertEquals("keptinner", new BufferedReader(body.getReader()).readLine());
		body.writeOut(body.getEnclosingWriter());
		pc.popBody();
		page.print("</a>");
		BodyContent discarded = pc.pushBody();
		discarded.print("never");
		pc.popBody();
		page.print("!");
		pc.release();
		assertEquals("<a>keptinner</a>!", response.toString());
	}

	@Test
	public void formScopeIsCaseInsensitiveAndListsItsFields() {
		NeoPageContext pc = new NeoPageContext(new StringWriter(), Map.of("Qty", "3"), Map.of("HTTP_USER_AGENT", "x"));
		Scope form = pc.SymTab_findBuiltinScope("form");
		assertEquals("3", form.get("QTY"));
		// fieldnames lists the submitted field names in their given case, even though lookup
		// ignores case.
		assertEquals("Qty", form.get("fieldnames"));
		assertEquals("x", pc.SymTab_findBuiltinScope("CGI").get("http_user_agent"));
	}

	@Test
	public void quotingAndLists() {
		assertEquals("'it\\'s \\u003C/script>'", HtmlAssembler.singleQuote("it's </script>"));
		// Empty list elements are dropped: "a,,c" gives two elements.
		assertEquals("[a, c]", CFPage.ListToArray("a,,c").toString());
	}

	@Test
	public void listsAndSizes() {
		// Each character of ",;" is a delimiter and empty elements are not counted, so "a;b,,c"
		// has three elements and the third is c.
		assertEquals(3, CFPage.ListLen("a;b,,c", ",;"));
		assertEquals("c", CFPage.ListGetAt("a;b,,c", 3, ",;"));
		assertTrue(CFPage.ListLen("", ",") == 0);
		assertEquals("50%", coldfusion.tagext.html.ajax.AjaxUtils.checkValidCSSUnits("50%"));
		// A value without a recognised CSS unit gives null.
		assertEquals(null, coldfusion.tagext.html.ajax.AjaxUtils.checkValidCSSUnits("wide"));
	}

	@Test
	public void bindExpressions() throws Exception {
		assertTrue(BindProcessor.isAJAXBind("cfc:a.b()") && BindProcessor.isAJAXBind("{x}"));
		assertTrue(!BindProcessor.isAJAXBind("plain text"));
		StringWriter out = new StringWriter();
		NeoPageContext pc = new NeoPageContext(out, Map.of(), Map.of());
		HtmlAssembler html = HtmlAssembler.getInstance(pc, true);
		// In the expected call, {other:fld.checked@click} becomes
		// ['fld','other','checked','click']. The bare {z} takes the form f1, the attribute value
		// and the event change.
		new BindProcessor().processBind("t", "value", "f1", "url:a.cfm?x={other:fld.checked@click}&y={z}", true, html, -1, pc);
		html.writeHead(pc.getOut());
		pc.release();
		assertTrue(out.toString(), out.toString().contains(
				"ColdFusion.Bind.register('t','value','url','a.cfm?x={other:fld.checked@click}&y={z}',[['fld','other','checked','click'],['z','f1','value','change']],null,true,-1);"));
		assertTrue(out.toString().contains("ColdFusion.Event.registerOnLoad(_cf_bind_init_1);"));
	}
}
