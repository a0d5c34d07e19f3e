package page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import coldfusion.runtime.ApplicationException;

/**
 * Jobs C1 and C2: the input and select tags inside a form, run as a compiled page runs them.
 */
public class FormTagsPageTest {

	static String page(String... lines) throws Exception {
		StringWriter out = new StringWriter();
		FormPageExample.run(new BufferedReader(new StringReader(String.join("\n", lines))), out);
		return out.toString();
	}

	static String error(String... lines) throws Exception {
		try {
			page(lines);
		} catch (ApplicationException e) {
			return e.getMessage();
		}
		throw new AssertionError("no error");
	}

	@Test
	public void inputWritesEachTypeWithValidationAndPostedValues() throws Exception {
		String html = page("FORM.qty=7", "form name=order preservedata=yes",
				"input name=qty validate=integer required=yes validateat=onBlur message=\"Whole number\" maxlength=4",
				"input name=code mask=999 class=wide", "input name=token type=hidden value=\"a<b\"",
				"input name=gift type=checkbox value=yes checked=checked", "input name=size type=radio value=S", "input name=go type=submit value=Send",
				"input name=age validate=range range=\"18,65\" pattern=\"^[0-9]+$\"", "input name=nick onValidate=checkNick onError=nickError",
				"input name=low validate=range range=5 pattern=\"^[0-9]+$\" validateat=onBlur", "end");
		assertTrue(html, html.contains("<form name=\"order\" id=\"order\" action=\"\" method=\"post\" onsubmit=\"return _CF_checkorder(this)\">"));
		assertTrue(html, html.contains("ColdFusion.required['qty']=true;"));
		assertTrue(html, html.contains("<input name=\"qty\" id=\"qty\"  type=\"text\" value=\"7\" maxlength=\"4\"  "
				+ "onblur=\"_CF_onBlurCheck(this,'INTEGER','Whole number',true,null,null,null,4);\" />"));
		assertTrue(html, html.contains("class=\"wide\"  onkeyup=\"mask_onValueChanged();\" onfocus=\"mask_onSetFocus(this, '999');\" onblur=\"mask_onKillFocus();\""));
		assertTrue(html, html.contains("type=\"hidden\" value=\"a&lt;b\""));
		assertFalse("a posted form without the box unchecks it", html.contains("checked"));
		assertTrue(html, html.contains("<input name=\"size\" id=\"size\"  type=\"radio\" value=\"S\" />"));
		assertTrue(html, html.contains("if (!_CF_checkField(_CF_this, 'qty', 'TEXT', true, 'INTEGER', 'Whole number', null, null, null, 4)) "
				+ "_CF_this.errors.push('Whole number');"));
		assertTrue(html, html.contains("_CF_checkField(_CF_this, 'age', 'TEXT', false, 'RANGE', 'Error in age.', '^[0-9]+$', 18, 65, -1)"));
		assertTrue(html, html.contains("if (!checkNick(_CF_this, _CF_this.elements['nick'], _CF_this.elements['nick'].value)) { nickError(_CF_this, "
				+ "'nick', _CF_this.elements['nick'].value, 'Error in nick.'); _CF_handled = true; }"));
		assertTrue(html, html.contains("onblur=\"_CF_onBlurCheck(this,'RANGE','Error in low text.',false,'^[0-9]+$',5,null,-1);\""));
		assertTrue(html, html.contains("mask_register('order', 'code', '999');"));
		assertTrue(html, html.indexOf("</form>") > html.indexOf("type=\"submit\" value=\"Send\""));
	}

	@Test
	public void selectWritesOptionsFromTheQueryAndItsBody() throws Exception {
		String html = page("query colors id,name,kind", "row 1,Red,warm", "row 2,Orange,warm", "row 3,Blue,cold", "form name=f",
				"select name=color query=colors value=id display=name group=kind selected=2 queryposition=below", "<option value=\"0\">None</option>",
				"end", "end");
		assertTrue(html, html.contains("<select name=\"color\" id=\"color\">\n<option value=\"0\">None</option>\n<optgroup label=\"warm\">\n"
				+ "    <option value=\"1\">Red</option>\n    <option value=\"2\" selected=\"selected\">Orange</option>\n</optgroup>\n"
				+ "<optgroup label=\"cold\">\n    <option value=\"3\">Blue</option>\n</optgroup>\n</select>"));
	}

	@Test
	public void inputErrors() throws Exception {
		assertEquals("Attribute validation error for tag CFINPUT: it requires the attribute(s) VALUE.",
				error("form name=f", "input name=r type=radio", "end"));
		assertTrue(error("form name=f", "input name=q validateat=never", "end").contains("[ONBLUR, ONSUBMIT, ONSERVER], not \"never\""));
		assertTrue(error("form name=f", "input name=q validate=submitonce", "end").contains("only valid when type='submit'"));
		assertTrue(error("form name=f format=flash", "input name=q type=file", "end").contains("TYPE attribute is invalid"));
		assertTrue(error("form name=f format=flash", "input name=q bind={a}", "end").contains("AJAX bind expressions"));
		assertTrue(error("input name=x").contains("must be nested inside a form tag"));
	}

	@Test
	public void selectErrors() throws Exception {
		String q = "query colors id,name";
		assertTrue(error("form name=f", "select name=s value=id", "end", "end").contains("'Query' or 'Bind' attribute must be defined"));
		assertTrue(error(q, "form name=f", "select name=s query=colors", "end", "end").contains("'Value' or 'Display' attribute must also"));
		assertTrue(error(q, "form name=f", "select name=s query=colors value=nope", "end", "end").contains("DISPLAY is not in the query colors"));
		assertTrue(error(q, "form name=f", "select name=s query=none value=id", "end", "end").contains("QUERY attribute, \"none\""));
		assertEquals("Bind and query disallowed", error(q, "form name=f", "select name=s query=colors bind={a}", "end", "end"));
	}
}
