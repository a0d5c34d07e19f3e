/*
 * Runtime base for compiled pages: a subclass supplies runPage, and the generated code calls the
 * helpers here to read and write variables, resolve dotted and bracketed paths, apply the
 * increment and decrement codes, compare and test values, drive tag handlers, invoke UDFs and
 * member functions, check parameters and format session URLs. initialize binds the page to a
 * NeoPageContext built from the caller's context, and invoke swaps the page path and page context
 * on the FusionContext, runs the page and restores both. Most instance helpers go through the
 * pageContext field without a null check, so they only work between initialize and release.
 * release clears the variable scope, the page context and the tags created for UDFs.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.debug.DebuggerExceptionWrapper;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.license.LicenseManager;
import coldfusion.monitor.stack.CFStack;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.java.MethodHandleData;
import coldfusion.runtime.java.MethodHandleFactory;
import coldfusion.sql.QueryColumn;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.Table;
import coldfusion.sql.imq.Row;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.lang.CustomTag;
import coldfusion.tagext.lang.ImportedTag;
import coldfusion.tagext.lang.ModuleTag;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.tagext.validation.CFMLTagValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.util.DateUtils;
import coldfusion.util.FastHashtable;
import coldfusion.util.Key;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;
import coldfusion.xml.XmlNodeArray;
import coldfusion.xml.XmlNodeList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.invoke.MethodHandle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

public abstract class CfJspPage extends FusionFilter implements Metadata, Cloneable
{
	/**
	 * Created on the first initialize, reused on later ones, and set to null by release.
	 */
	public NeoPageContext pageContext;
	/**
	 * Enclosing tag passed to initialize; _isTopPage walks up from here looking for a ModuleTag.
	 */
	public Tag parent;
	public String _tagStack;
	/**
	 * Set only through bindPageVariables and cleared by release. registerUDF binds through it
	 * directly, so it must be set before UDFs are registered.
	 */
	private VariableScope varScope;
	/**
	 * Set by bindImportPath and passed to MetadataUtils when component metadata is looked up.
	 */
	public String importList;
	/**
	 * Created on the first setResolvedComponentPath, so getResolvedComponentPath returns null
	 * until something has been stored.
	 */
	private Map<String,Object[]> resolvedComponents;
	/**
	 * When false, _autoscalarize(String, int) does not fall back to a CFPageMethod instance for an
	 * undefined name.
	 */
	private static boolean autoscalarize_BIF = true;
	static{
		// Loads the debugger helper class if it is on the class path so that its static setup runs
		// early; if it is absent, the error is ignored.
		try{
			Class.forName("coldfusion.debug.LineDebuggerHelper");
		}catch(ClassNotFoundException e){}

		String res_bif_str = System.getProperty("coldfusion.resolvevarasBIF", "true");
		// Boolean.parseBoolean is true only for "true" in any case, so any other property value
		// turns the fallback off.
		autoscalarize_BIF = Boolean.parseBoolean(res_bif_str);
	}
	public boolean hasPseudoConstructor = true;

	/**
	 * Next page in the chain that _getImplicitMethod searches when this page has no implicit
	 * method of the requested name.
	 */
	CfJspPage parentPage;
	/**
	 * Boolean.valueOf is true only for "true" in any case; when false, _invoke skips method-handle
	 * member functions and goes straight to the StructBean fallback.
	 */
	private static final boolean IS_MEMBER_FUNCTIONS_ENABLED = Boolean.valueOf(System.getProperty("coldfusion.lang.mfunctions.enabled", "true"));
	/**
	 * Tags that _initTag created without a pooled slot; release pops and releases them in reverse
	 * order of creation, and _clone clears the stack so a clone never releases the original's
	 * tags.
	 */
	private Stack udfTags;

	public CfJspPage()
	{
		super(null);
	}

	/**
	 * Binds this page to a page context initialized from the caller's page context.
	 */
	public NeoPageContext initialize(PageContext callerPageContext, Tag parent) {
		// A page reused for another call keeps its NeoPageContext and only re-initializes it with
		// the new caller and variable scope, rather than building a new one.
		if (pageContext == null)
		{
			pageContext = new NeoPageContext(callerPageContext.getServletContext(), this, varScope, FusionContext.getCurrent());
			pageContext.initializeWith(callerPageContext);
		}
		else
		{
			pageContext.initializeWith(this, callerPageContext, varScope);
		}

		// The caller must be a NeoPageContext, since its implicit scopes are shared with this
		// page's context.
		NeoPageContext caller = (NeoPageContext)callerPageContext;
		pageContext.setImplicitCFScopes(caller.getCFScopes());
		this.parent = parent;
		return pageContext;
	}

	/**
	 * Clears the variable scope, the page context and any tags created for UDFs.
	 */
	public void release() {
		release(true);
	}

	public void release(boolean reset)
	{
		// The variable scope is emptied before the reference is dropped, so its contents do not
		// outlive the page.
		if (varScope != null)
		{
			varScope.clear();
			varScope = null;
		}

		if (pageContext != null)
		{
			FusionContext current = FusionContext.getCurrent();
			// The page context is released only when a current FusionContext exists and no threads
			// have been spawned; otherwise the reference is just dropped and the context itself is
			// left as it is.
			if (current != null
					&& current.getSpawnedThreadCount() == 0)
			{
				pageContext.release(reset);
			}
			pageContext = null;
		}

		if (udfTags != null)
		{
			// Pops until empty so that each tag created for a UDF is released once; GenericTag
			// receives the reset flag, and other tags get the plain JSP release.
			while(!udfTags.isEmpty())
			{
				Tag tag = (Tag)udfTags.pop();
				if (tag instanceof GenericTag)
				{
					((GenericTag)tag).releaseTag(reset);
				}
				else
				{
					tag.release();
				}
			}
		}
	}

	@Override
	public void invoke(FusionContext context) throws Throwable
	{
		// The caller's page path and page context are saved so the finally block can restore them
		// even when runPage throws.
		String oldPagePath = context.getPagePath();
		NeoPageContext oldPageContext = (NeoPageContext)context.pageContext;
		context.setPagePath(getPagePath());
		context.pageContext = pageContext;
		try
		{
			// CFInterface pages are neither run nor monitored
			if (!(this instanceof CFInterface))
			{
				// A CFStack frame is pushed only when profiling is on and the current request has
				// monitor data; the frame records the caller's current line, and it is popped in
				// the inner finally even if runPage throws.
				RequestMonitorData rmd = null;
				if (RequestMonitorData.isProfilingEnabled())
					rmd = RequestMonitorData.getCurrent();
				CFStack cfStack = null;
				if (rmd != null)
					cfStack = rmd.getCFStack();

				if (cfStack != null)
					cfStack.pushStackFrame(getPagePath(), null, oldPageContext.getCurrentLineNo(), true);

				try
				{
					// Whatever runPage returns becomes the context's return value.
					context.returnValue = runPage();
				}
				finally
				{
					if (cfStack != null)
						cfStack.popStackFrame();
				}
			}
		}
		catch(Throwable t)
		{
			// lets the debugger wrapper rethrow the exception in its own form
			DebuggerExceptionWrapper.throwDebuggerWrapperException(t);
			// This is reached only when the debugger wrapper chooses not to throw, and then the
			// original throwable propagates unchanged.
			throw t;
		}
		finally
		{
			context.setPagePath(oldPagePath);
			context.pageContext = oldPageContext;
		}
	}
	protected abstract Object runPage() throws Throwable;

	/**
	 * Every _get(String) overload ends in the four-argument form; -1 as incrDecrOp means a plain
	 * read and isSafe defaults to false.
	 */
	public final Object _get(String key)
	{
		return _get(key, -1);
	}
	public final Object _get(String key, boolean isSafe)
	{
		return _get(key, -1, false, isSafe);
	}

	public final Object _get(String key, int incrDecrOp)
	{
		return _get(key, incrDecrOp, false);
	}

	public final Object _get(String key, int incrDecrOp, boolean notLocScope)
	{
		return _get(key, incrDecrOp, notLocScope, false);
	}
	/**
	 * Looks the key up through the page context's scope search; notLocScope is passed on so the
	 * search can skip the function-local scope. A missing value returns null when isSafe is set
	 * and otherwise throws UndefinedVariableException.
	 */
	public final Object _get(String key, int incrDecrOp, boolean notLocScope, boolean isSafe)
	{
		Object o = pageContext.findAttribute(key, notLocScope);
		if (o == null)
		{
			if (isSafe)	return null;
			throw new UndefinedVariableException(key);
		}
		if (incrDecrOp != -1)
		{
			// 231/232: decrement returning new/old value, 233/234: increment returning new/old value
			switch (incrDecrOp)
			{
				// Example: with o = "5", case 231 stores 4.0 and returns 4.0, while case 232
				// stores 4.0 and returns the original "5". Any other code leaves the variable
				// untouched and returns o.
				case 231:
					double changedValue = Cast._double(o) - 1;
					_set(key, changedValue);
					return new Double(changedValue);

				case 232:
					changedValue = Cast._double(o) - 1;
					_set(key, changedValue);
					return o;

				case 233:
					changedValue = Cast._double(o) + 1;
					_set(key, changedValue);
					return new Double(changedValue);

				case 234:
					changedValue = Cast._double(o) + 1;
					_set(key, changedValue);
					return o;

				default:
					// Do not throw exceptions in base version
			}
		}
		return o;
	}

	public final Object _get(Variable var)
	{
		return _get(var, -1);
	}

	public final Object _get(Variable var, boolean isSafe)
	{
		return _get(var, -1, isSafe);
	}

	public final Object _get(Variable var, int incrDecrOp)
	{
		return _get(var, incrDecrOp, false);
	}

	/**
	 * Reads through the Variable's cached value when it is bound in scope and defined, and
	 * otherwise searches the scopes by name. When the search reports scope 1, the value is cached
	 * back into var so the next read takes the fast path.
	 */
	public final Object _get(Variable var, int incrDecrOp, boolean isSafe)
	{
		try{
			ScopeSearchResult ssr = null;
			Object result;

			if (var.inScope && var.isDefined())
				result = var.value;
			else
			{
				ssr = new ScopeSearchResult(var.name);
				if (! pageContext.searchScopes(ssr))
					throw new UndefinedVariableException(var.name);
				result = ssr.get();
				if (ssr.getScope() == 1)
					var.value = result;
			}
			// For a plain read (-1) nothing is written back.
			if (incrDecrOp == -1) return result;

			// The write for an increment goes to var itself when it is defined, and otherwise to
			// the Variable the scope search found; if neither is available the name counts as
			// undefined.
			Variable temp = var;
			if (! temp.isDefined())
			{
				if (ssr != null && ssr.found() && ssr.getVariable() != null)
					temp = ssr.getVariable();
				else
					throw new UndefinedVariableException(temp.name);
			}

			switch (incrDecrOp)
			{
				case 231:
					temp.set(Cast._double(result)-1);
					return temp.value;

				case 232:
					temp.set(Cast._double(result)-1);
					return result;

				case 233:
					temp.set(Cast._double(result)+1);
					return temp.value;

				case 234:
					temp.set(Cast._double(result)+1);
					return result;

				default:
					// Do not throw exceptions in base version
			}

			return result;
		}
		catch(UndefinedVariableException ex)
		{
			// Only UndefinedVariableException is turned into null by isSafe; cast failures from a
			// non-numeric value still propagate.
			if(isSafe)	return null;
			throw ex;
		}
	}
	/**
	 * Same fast path as _get(Variable), but it reports absence as false instead of throwing and
	 * never caches the value.
	 */
	public final boolean _isDefined(Variable var)
	{
		if (var.inScope && var.isDefined())
			return true;
		else
		{
			ScopeSearchResult ssr = new ScopeSearchResult(var.name);
			return pageContext.searchScopes(ssr);
		}
	}




	public final void _set(String key, Object value)
	{
		// Arrays pass through _arrayAssign, so the stored value is a copy unless the request
		// passes arrays by reference.
		pageContext.setAttribute(key, _arrayAssign(value));
	}

	public final void _setNonLocalScope(String key, Object value)
	{
		// Like _set, but passes false as the extra setAttribute flag, matching the notLocScope
		// reads above.
		pageContext.setAttribute(key, _arrayAssign(value), false);
	}
	public final void _set(String key, double value)
	{
		// Stored boxed without _arrayAssign, since a double can never be an Array.
		pageContext.setAttribute(key, new Double(value));
	}

	/**
	 * The sign of the result orders a against b. Two strings are compared numerically only when
	 * both look like boolean, numeric or date values, so "10" versus "9" gives 1.0. Otherwise, or
	 * when either cast fails, the comparison is case-insensitive text, so "abc" versus "ABD" gives
	 * -1.
	 */
	public static double _compare(Object a, Object b)
	{
		boolean castToDouble = true;
		if (a instanceof String && b instanceof String){
			String astr = (String)a;
			String bstr = (String)b;
			castToDouble = Utils.isBooleanOrNumericOrDateCandidate(astr)
							&& Utils.isBooleanOrNumericOrDateCandidate(bstr);
		}
		if (castToDouble){
			try {
				double d2 = Cast._double(b);
				double d1 = Cast._double(a);
				return (d1 - d2);
			} catch (Exception e) { /* non numeric types will throw an exception, ignore */ }
		}
		String s1 = Cast._String(a);
		String s2 = Cast._String(b);
		return s1.compareToIgnoreCase(s2);
	}

	/**
	 * Unlike the two-object form, the string is trimmed before the candidate check, and a failed
	 * numeric cast falls back to comparing against the text form of d2.
	 */
	public static double _compare(Object a, double d2)
	{
		boolean castToDouble = true;
		if (a instanceof String){
			String str = (String)a;
			castToDouble = Utils.isBooleanOrNumericOrDateCandidate(str.trim());
		}
		if (castToDouble){
			try {
				double d1 = Cast._double(a);
			 	return (d1 - d2);
			} catch (Exception e) { /* non numeric types will throw an exception, ignore */ }
		}
		String s1 = Cast._String(a);
		String s2 = Cast._String(d2);
		return s1.compareToIgnoreCase(s2);
	}

	public static double _compare(double d1, Object b)
	{
		// Negating the swapped comparison keeps the sign oriented as d1 relative to b.
		return (- _compare(b, d1));
	}

	/**
	 * A String operand forces a case-insensitive text comparison even when both values look
	 * numeric.
	 */
	public static double _compare(Object a, String s2)
	{
	    String s1 = Cast._String(a);
		return s1.compareToIgnoreCase(s2);
	}
	public static double _compare(String s1, Object b)
	{
		String s2 = Cast._String(b);
		return s1.compareToIgnoreCase(s2);
	}

	/**
	 * Case-insensitive substring test that slides b across every start position in a. Example:
	 * "Hello" contains "LL" at position 2. An empty b matches at position 0, and a b longer than a
	 * is never found.
	 */
	public static boolean _contains(String a, String b)
	{
		int blen = b.length();
		int alen = a.length();
		if (blen <= alen)
			for (int i = 0; i <= (alen - blen); i++)
				if (a.regionMatches(/* ignoreCase= */true, i, b, /* ooffset= */0, blen))
					return true;
		return false;
	}

	public final Object _arrayGetAt(Variable vArray, Object[] indices) throws IllegalAccessException{
		return _arrayGetAt(vArray, indices, -1);
	}

	/**
	 * The variable must exist, because _get throws when it does not. An increment code writes the
	 * new Double back along the same index path, so a[2][3] = 7 with code 233 stores and returns
	 * 8.0.
	 */
	public final Object _arrayGetAt(Variable vArray, Object[] indices, int incrDecrOp) throws IllegalAccessException{
		Object foundValue = _arrayGetAt(_get(vArray), indices);
		if (incrDecrOp != -1)
		{
			switch (incrDecrOp)
			{
				case 231:
					Double tempFoundValue = new Double(Cast._double(foundValue) - 1);
					_arraySetAt(vArray, indices, tempFoundValue);
					return tempFoundValue;

				case 232:
					_arraySetAt(vArray, indices, new Double(Cast._double(foundValue) - 1));
					return foundValue;

				case 233:
					tempFoundValue = new Double(Cast._double(foundValue) + 1);
					_arraySetAt(vArray, indices, tempFoundValue);
					return tempFoundValue;

				case 234:
					_arraySetAt(vArray, indices, new Double(Cast._double(foundValue) + 1));
					return foundValue;
				default:
					break;
			}
		}
		return foundValue;
	}

	public final Object _arrayGetAt(String cRef, Object[] indices) throws IllegalAccessException{
		return _arrayGetAt(cRef, indices, -1);
	}

	public final Object _arrayGetAt(String cRef, Object[] indices, int incrDecrOp) throws IllegalAccessException{
		// Same as the Variable form, but the stem is looked up by name and the write-back goes
		// through the name.
		Object foundValue = _arrayGetAt(_get(cRef), indices);
		if (incrDecrOp != -1)
		{
			switch (incrDecrOp)
			{
				case 231:
					Double tempFoundValue = new Double(Cast._double(foundValue) - 1);
					_arraySetAt(cRef, indices, tempFoundValue);
					return tempFoundValue;

				case 232:
					_arraySetAt(cRef, indices, new Double(Cast._double(foundValue) - 1));
					return foundValue;

				case 233:
					tempFoundValue = new Double(Cast._double(foundValue) + 1);
					_arraySetAt(cRef, indices, tempFoundValue);
					return tempFoundValue;

				case 234:
					_arraySetAt(cRef, indices, new Double(Cast._double(foundValue) + 1));
					return foundValue;

				default:
					break;
			}
		}
		return foundValue;
	}


	public final Object _arrayGetAt(Object container, Object[] indices) throws IllegalAccessException{
		return _arrayGetAt(container, indices, -1);
	}

	public final Object _arrayGetAt(Object container, Object[] indices, int incrDecrOp) throws IllegalAccessException{
		// Walks one index per dimension. An ArrayBoundException is tagged with the 1-based
		// dimension that failed, so for indices [2, 5] failing on the 5 the dimension is 2.
		Object result = container;
		int i = 0;
		try {
			for (i = 0; i < indices.length; ++i)
				result = _arrayGetAt(result, indices[i]);
		} catch(ArrayBoundException abex) {
			abex.setFailedDimension(i+1);
			throw abex;
		}
		if (incrDecrOp != -1)
		{
			switch (incrDecrOp)
			{
				case 231:
					Double tempresult = new Double(Cast._double(result) - 1);
					_arraySetAt(container, indices, tempresult);
					return tempresult;

				case 232:
					_arraySetAt(container, indices, new Double(Cast._double(result) - 1));
					return result;


				case 233:
					tempresult = new Double(Cast._double(result) + 1);
					_arraySetAt(container, indices, tempresult);
					return tempresult;

				case 234:
					_arraySetAt(container, indices, new Double(Cast._double(result) + 1));
					return result;

				default:
					break;
			}
		}
		return result;
	}
	public final Object _arrayGetAt(String cRef, Object pos) throws IllegalAccessException{
		return _arrayGetAt(cRef, pos, -1);
	}

	public final Object _arrayGetAt(String cRef, Object pos, int incrDecrOp) throws IllegalAccessException{
		// A single position is wrapped in a one-element index array for the write-back.
		Object foundValue = _arrayGetAt(_get(cRef), pos);
		if (incrDecrOp != -1)
		{
			switch (incrDecrOp)
			{
				case 231:
					Double tempFoundValue = new Double(Cast._double(foundValue) - 1);
					_arraySetAt(cRef, new Object[] {pos}, tempFoundValue);
					return tempFoundValue;

				case 232:
					_arraySetAt(cRef, new Object[] {pos}, new Double(Cast._double(foundValue) - 1));
					return foundValue;

				case 233:
					tempFoundValue = new Double(Cast._double(foundValue) + 1);
					_arraySetAt(cRef, new Object[] {pos}, tempFoundValue);
					return tempFoundValue;

				case 234:
					_arraySetAt(cRef, new Object[] {pos}, new Double(Cast._double(foundValue) + 1));
					return foundValue;

				default:
					break;
			}
		}
		return foundValue;
	}

	public final Object _arrayGetAt(Variable vArray, Object pos) throws IllegalAccessException{
		return _arrayGetAt(vArray, pos, -1);
	}

	public final Object _arrayGetAt(Variable vArray, double pos) throws IllegalAccessException{
		return _arrayGetAt(vArray, Double.valueOf(pos), -1);
	}


	public final Object _arrayGetAt(Variable vArray, Object pos, int incrDecrOp) throws IllegalAccessException{
	Object foundValue;
		try {
			// A bounds failure here is always in the first dimension and is tagged with the
			// variable's name for the error message.
			foundValue = _arrayGetAt(_get(vArray), pos);
		} catch (ArrayBoundException abex) {
			abex.setVariableName(vArray.name);
			abex.setFailedDimension(1);
			throw abex;
		}
		if (incrDecrOp != -1)
		{
			switch (incrDecrOp)
			{
				case 231:
					Double tempFoundValue = new Double(Cast._double(foundValue) - 1);
					_arraySetAt(vArray, new Object[] {pos}, tempFoundValue);
					return tempFoundValue;

				case 232:
					_arraySetAt(vArray, new Object[] {pos}, new Double(Cast._double(foundValue) - 1));
					return foundValue;

				case 233:
					tempFoundValue = new Double(Cast._double(foundValue) + 1);
					_arraySetAt(vArray, new Object[] {pos}, tempFoundValue);
					return tempFoundValue;

				case 234:
					_arraySetAt(vArray, new Object[] {pos}, new Double(Cast._double(foundValue) + 1));
					return foundValue;

				default:
					break;
			}
		}
		return foundValue;
	}

	/**
	 * Core bracket lookup behind every _arrayGetAt. Lists use 1-based positions, query tables are
	 * indexed by column name, XmlNodeLists and ArgumentCollections do their own lookup, and
	 * anything else is treated as a Map keyed by the position's string form. A null result becomes
	 * UndefinedElementException.
	 */
	private static Object ArrayGetAt(Object a, Object pos, boolean isLhs)
	{
		Object o = null;

		// Java arrays are indexed as lists
		if (a.getClass().isArray())
			a = Cast._List(a);

		if (a instanceof List)
		{
			// It is possible that we have 1 column only and the index is an alias of the column
			// then if the index cannot be converted to integer the value should be returned from the column.
			if(a instanceof QueryColumn){
				// When pos cannot be cast to an int (unknown booleans are not read as false), the
				// column is treated as holding structs: the value in the current row is read and
				// pos is looked up as a key in it. An empty query yields "", and row 0 is read as
				// row 1.
				boolean prevImpl = false;
				try{
					Cast._int(pos, false);
				}catch(Exception ex){
					prevImpl = true;
				}
				if(prevImpl){
					QueryColumn col = (QueryColumn)a;
					Table parentTable = col.getParentTable();
					if (parentTable instanceof QueryTable) {
						QueryTable qTable = (QueryTable)parentTable;
						if(qTable.getRecordCount() == 0)
							return "";
						int currRow = ((QueryTable)parentTable).getCurrentRow();
						currRow = (currRow == 0) ? 1 : currRow;
						Object colValue = col.get(currRow-1);
						if(colValue instanceof Struct){
							Struct colValStruct = (Struct)colValue;
							try {
								o = colValStruct.get(pos);
							} catch (UndefinedElementException e){
								o = null;
							}
						}
					}
				}
			}
			if (o == null) {
				try{
					System.nanoTime();
					o    = ((List)a).get(Cast._int(pos)-1);
				}
				catch (IndexOutOfBoundsException aobe){
					// auto-dimension only multi-dimensional arrays
					if(a instanceof FastArray && ArrayUtil.dimensionOf(a) > 1){
						// Reading past the end of a multi-dimensional FastArray grows it instead
						// of failing. Example: for a 2-D array of size 1, reading a[3] fills
						// position 2 with an empty 1-D Array and stores the returned empty 1-D
						// Array at position 3.
						Array automaticElement = new Array(ArrayUtil.dimensionOf(a)-1);
						_arrayset(a, pos, automaticElement, true);
						o = automaticElement;
					}
					else
						throw new ArrayBoundException(Cast._int(pos));
				}
			}

		}
		else if (a instanceof ArgumentCollection)
			return ((ArgumentCollection)a).arrayGetAt(pos);

		else if (a instanceof QueryTable)
		{
			QueryTable q = (QueryTable)a;
			int c = q.findColumn(Cast._String(pos));
			// findColumn returns a 1-based index, and anything outside 1..columnCount means the
			// name is not a column.
			if (c < 1 || c > q.getColumnCount())
				throw new IllegalArgumentException(a + " is not indexable by " + pos);
			o = q.getColumn(c);
		}
		else if (a instanceof XmlNodeList)
			o = ((XmlNodeList)a).ArrayGet(pos);
		else{
			try {
				o = Cast._Map(a).get(Cast._String(pos));
				// With isLhs, a missing key is created as an empty Struct so that an assignment
				// can continue down the path; the lookup in _arrayGetAt passes false, so reads
				// never create keys.
				if(isLhs && o == null){
					o = new Struct();
					Cast._Map(a).put(Cast._String(pos), o);
				}
			}
			catch(ClassCastException ex){
				throw new ArrayNotIndexableException(a, pos);
			}
		}
		if (o != null)
			return o;
		else
			throw new UndefinedElementException(a, Cast._String(pos));
	}

	public final Object __autoscalarize(String varName)
	{
		return __autoscalarize(varName, -1);
	}

	/**
	 * Safe form: an undefined name yields null, and every other runtime exception still
	 * propagates.
	 */
	public final Object __autoscalarize(String varName, int incrDecrOp)
	{
		try
		{
			return _autoscalarize(varName, incrDecrOp);
		}
		catch(RuntimeException ex)
		{
			if(ex instanceof UndefinedVariableException){
				return null;
			}
			throw ex;
		}
	}

	public static Object __arrayGetAt(Object a, Object pos) throws IllegalAccessException
	{
		return __arrayGetAt(a, pos, -1);
	}

	/**
	 * Safe form: missing elements and bounds failures become null, including those raised by an
	 * increment's write-back. Cast and indexability errors still propagate.
	 */
	public static Object __arrayGetAt(Object a, Object pos, int incrDecrOp) throws IllegalAccessException
	{
		try
		{
			return _arrayGetAt(a, pos, incrDecrOp);
		}
		catch(RuntimeException ex)
		{
			if(ex instanceof UndefinedElementException
				|| ex instanceof ArrayIndexOutOfBoundsException
				|| ex instanceof ArrayBoundException){
				return null;
			}
			throw ex;
		}
	}

	public final Object __arrayGetAt(Object container, Object[] indices) throws IllegalAccessException{
		return __arrayGetAt(container, indices, -1);
	}

	public final Object __arrayGetAt(Object container, Object[] indices, int incrDecrOp) throws IllegalAccessException
	{
		try
		{
			return _arrayGetAt(container, indices, incrDecrOp);
		}
		catch(RuntimeException ex)
		{
			if(ex instanceof UndefinedElementException
				|| ex instanceof ArrayIndexOutOfBoundsException
				|| ex instanceof ArrayBoundException){
				return null;
			}
			throw ex;
		}
	}

	public final Object __arrayGetAt(String cRef, Object pos) throws IllegalAccessException
	{
		return __arrayGetAt(cRef, pos, -1);
	}

	public final Object __arrayGetAt(String cRef, Object pos, int incrDecrOp) throws IllegalAccessException
	{
		try
		{
			return _arrayGetAt(cRef, pos, incrDecrOp);
		}
		catch(RuntimeException ex)
		{
			if(ex instanceof UndefinedElementException
				|| ex instanceof ArrayIndexOutOfBoundsException
				|| ex instanceof ArrayBoundException){
				return null;
			}
			throw ex;
		}
	}

	public final Object __arrayGetAt(String cRef, Object[] indices) throws IllegalAccessException
	{
		return __arrayGetAt(cRef, indices, -1);
	}

	public final Object __arrayGetAt(String cRef, Object[] indices, int incrDecrOp) throws IllegalAccessException
	{
		try
		{
			return _arrayGetAt(cRef, indices, incrDecrOp);
		}
		catch(RuntimeException ex)
		{
			if(ex instanceof UndefinedElementException
				|| ex instanceof ArrayIndexOutOfBoundsException
				|| ex instanceof ArrayBoundException){
				return null;
			}
			throw ex;
		}
	}

	public final Object __arrayGetAt(Variable vArray, Object pos) throws IllegalAccessException
	{
		return __arrayGetAt(vArray, pos, -1);
	}

	public final Object __arrayGetAt(Variable vArray, Object pos, int incrDecrOp) throws IllegalAccessException
	{
		try
		{
			return _arrayGetAt(vArray, pos, incrDecrOp);
		}
		catch(RuntimeException ex)
		{
			if(ex instanceof UndefinedElementException
				|| ex instanceof ArrayIndexOutOfBoundsException
				|| ex instanceof ArrayBoundException){
				return null;
			}
			throw ex;
		}
	}

	public final Object __arrayGetAt(Variable vArray, Object[] indices) throws IllegalAccessException
	{
		return __arrayGetAt(vArray, indices, -1);
	}

	public final Object __arrayGetAt(Variable vArray, Object[] indices, int incrDecrOp) throws IllegalAccessException
	{
		try
		{
			return _arrayGetAt(vArray, indices, incrDecrOp);
		}
		catch(RuntimeException ex)
		{
			if(ex instanceof UndefinedElementException
				|| ex instanceof ArrayIndexOutOfBoundsException
				|| ex instanceof ArrayBoundException){
				return null;
			}
			throw ex;
		}
	}

	public final Object __resolveAndAutoscalarize(Map container,
											   String[] keys) throws IllegalAccessException {
		return __resolveAndAutoscalarize(container, keys, -1);
	}

	/**
	 * Returns null for a null container or a missing element; an undefined base variable is not
	 * caught and still throws.
	 */
	public final Object __resolveAndAutoscalarize(Map container,
											   String[] keys,
											   int incrDecrOp) throws IllegalAccessException {
		try
		{
			if(container == null){
				return null;
			}
			return _resolveAndAutoscalarize(container, keys, incrDecrOp);
		}
		catch(UndefinedElementException e)
		{
			return null;
		}
	}

	public final Object __resolveAndAutoscalarize(String var,
											   String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException {
		try
		{
			if(var == null){
				return null;
			}
			return _resolveAndAutoscalarize(var, keys, isSafePreHook, isSafePostHook, isStemSafe);
		}
		catch(UndefinedElementException e)
		{
			return null;
		}
	}
	public final Object __resolveAndAutoscalarize(String var,
   											   String[] keys) throws IllegalAccessException {
		return __resolveAndAutoscalarize(var, keys, -1);
	}

	public final Object __resolveAndAutoscalarize(String var,
  											   String[] keys,
  											   int incrDecrOp) throws IllegalAccessException {
		try
		{
			if(var == null){
				return null;
			}
			return _resolveAndAutoscalarize(var, keys, incrDecrOp);
		}
		catch(UndefinedElementException e)
		{
			return null;
		}
	}
	public final Object __resolveAndAutoscalarize(Variable var,
											   String[] keys) throws IllegalAccessException {
		return __resolveAndAutoscalarize(var, keys, -1);
	}

	public final Object __resolveAndAutoscalarize(Variable var,
											   String[] keys,
											   int incrDecrOp) throws IllegalAccessException {
		try
		{
			if(var == null){
				return null;
			}
			return _resolveAndAutoscalarize(var, keys, incrDecrOp);
		}
		catch(UndefinedElementException e)
		{
			return null;
		}
	}

	/**
	 * Static entry point used for arbitrary containers. It reads with isLhs false, so a lookup
	 * never creates missing keys.
	 */
	public static Object _arrayGetAt(Object a, Object pos) throws IllegalAccessException
	{
		return _arrayGetAt(a, pos, -1);
	}
	public static Object _arrayGetAt(Object a, Object pos, int incrDecrOp) throws IllegalAccessException
	{
		Object foundValue = ArrayGetAt(a, pos, false);
		if (incrDecrOp != -1)
		{
			switch (incrDecrOp)
			{
				case 231:
					Double tempFoundValue = new Double(Cast._double(foundValue) - 1);
					_arraySetAt(a, new Object[]{pos}, tempFoundValue);
					return tempFoundValue;

				case 232:
					_arraySetAt(a, new Object[]{pos}, new Double(Cast._double(foundValue) - 1));
					return foundValue;

				case 233:
					tempFoundValue = new Double(Cast._double(foundValue) + 1);
					_arraySetAt(a, new Object[]{pos}, tempFoundValue);
					return tempFoundValue;

				case 234:
					_arraySetAt(a, new Object[]{pos}, new Double(Cast._double(foundValue) + 1));
					return foundValue;

				default:
					break;
			}
		}
		return foundValue;
	}
	/**
	 * Writes val at the 1-based pos for each supported container type. initializer true stores val
	 * as given, and false lets _arrayAssign copy Arrays. Each branch mirrors how ArrayGetAt reads
	 * the same type.
	 */
	public static void _arrayset(Object a, Object pos, Object val, boolean initializer) throws ClassCastException
	{
		if(a instanceof ArrayList) {
			ArrayUtil.checkArrayAssignmentDimensionality(a, val);
			int iPos = Cast._int(pos) - 1;
			val = _arrayAssign(val, initializer);
			ArrayList v = (ArrayList)a;
			// Growing pads with nulls up to the target. A multi-dimensional FastArray fills the
			// gap with empty sub-arrays instead: a 2-D array of size 1 set at position 4 gets
			// empty 1-D Arrays at positions 2 and 3, and val at 4.
			if(v.size() <= iPos) {
				int oldMax = v.size();
				((ArrayList)v).ensureCapacity(iPos + 1);
				while(v.size() <= iPos)
					v.add(null);
				if(v instanceof FastArray && ArrayUtil.dimensionOf(v) > 1){
					int dimFiller = ArrayUtil.dimensionOf(v)-1;
					for(int i = oldMax ; i<iPos ; i++)
						v.set(i, new Array(dimFiller));
				}
			}
			System.nanoTime();
			v.set(iPos, val);
		}
		else if(a instanceof Vector) {
			int iPos = Cast._int(pos) - 1;
			Vector v = (Vector)a;
			if(v.size() <= iPos)
				v.setSize(iPos + 1);
			// Vector.setSize pads with nulls, so the positions skipped over read back as undefined
			// elements.
			v.set(iPos, _arrayAssign(val, initializer));
		}
		else if (a instanceof Object[])
		{
			((Object[])a)[Cast._int(pos) - 1] = _arrayAssign(val, initializer);
		}
		else if (a instanceof QueryTable)
		{
			throw new ReadOnlyQueryException(a.getClass().toString());
		}
		else if (a instanceof QueryColumn)
		{
			QueryColumn qc = (QueryColumn)a;
			// Query columns take the raw value, with no _arrayAssign copy.
			qc.set(Cast._int(pos) - 1, val);
		}
		else if (a instanceof XmlNodeList)
			((XmlNodeList)a).ArraySet(pos, val, initializer);
		else if(a instanceof XmlNodeArray)
		{
			// XmlNodeArray is set with a 0-based index, so the 1-based position is shifted down.
			int iPos = Cast._int(pos) - 1;
			((XmlNodeArray)a).set(iPos, val);
		}
		else			// an error or a Map
		{
			Map s = Cast._Map(a);
			s.put(Cast._String(pos), _arrayAssign(val, initializer));
		}
	}

	public static Object _arrayAssign(Object x)
	{
		return _arrayAssign(x, false);
	}

	/**
	 * Fresh containers built during a path assignment are passed as initializers and kept by
	 * reference. Any other Array is copied, so the two variables do not share it, unless the
	 * current FusionContext passes arrays by reference. That check needs a current FusionContext.
	 */
	public static Object _arrayAssign(Object x, boolean initializer)
	{
		if(initializer)
			return x;
		else if (x instanceof Array)
		{
			if(FusionContext.getCurrent().isPassArrayByReference())
				return x;
			return ArrayUtil.copy((Array)x);
		}
		else
			return x;
	}

	/**
	 * Returns the case index stored for x in the switch table, or -1 when no case matches. An
	 * exact hit wins. Otherwise x is normalized and looked up again: e.g. "05" is not a key but
	 * looks numeric, so it is parsed to 5.0 and retried as Cast._Object(5.0).
	 */
	public static int __caseValue(FastHashtable hSwitch, Object x)
	{
		Object lTarget = hSwitch.get(x);
		if (lTarget == null)
		{
			Object key;
			try
			{
				if (x instanceof String)
				{
					String str = x.toString();
					if (Utils.isBooleanOrNumericOrDateCandidate(str))
					{
						try
						{
							// A string that looks like a candidate but is not numeric is tried as
							// a date, and if that gives null, it is looked up as plain text.
							double d = Cast._double(str, /*
							 * unknownBooleanIsFalse =
							 */false);
							key = Cast._Object(d);
						}
						catch (Exception de)
						{
							key = Cast._Date(str);
							if (key == null)
								key = Cast._String(x);
						}
					}
					else
						key = str;
				}
				else if (x instanceof Date)
					key = x;
				else
					key = new Double(Cast._double(x));
			}
			catch (Exception nonNumeric)
			{
				// Any failure while normalizing falls back to the text form of x.
				key = Cast._String(x);
			}

			lTarget = hSwitch.get(key);
		}
		if (lTarget != null)
			return ((Integer) lTarget).intValue();
		else
			return -1;							// No match
	}

	/**
	 * Numbers and Booleans always qualify. A string qualifies when it parses to a finite number or
	 * equals true, false, yes or no in any case. The string is not trimmed, so " yes" and "" do
	 * not qualify.
	 */
	static boolean internalIsBoolean(Object x)
	{
		if (x instanceof Number || x instanceof Boolean)
			return true;

		if (x instanceof String)
		{
			final String s = (String) x;
			if (s.length() == 0)
				return false;

			switch (s.charAt(0))
			{
			  case '.':
			  case '0':
			  case '1':
			  case '2':
			  case '3':
			  case '4':
			  case '5':
			  case '6':
			  case '7':
			  case '8':
			  case '9':
			  case '+':
			  case '-':
				// The parse is attempted only for strings starting with a digit, sign or dot; a
				// parse failure drops to the break and the method returns false.
				try
				{
					double d = CFDouble.parseDouble(s);
					return !Double.isInfinite(d);
				}
				catch (RuntimeException e) {
					// assume not Boolean and return false at end of this method
				}
				break;

			  case 'F':
			  case 'f':
				if (s.equalsIgnoreCase("false"))
					return true;
				break;

			  case 'N':
			  case 'n':
				if (s.equalsIgnoreCase("no"))
					return true;
				break;

			  case 'T':
			  case 't':
				if (s.equalsIgnoreCase("true"))
					return true;
				break;

			  case 'Y':
			  case 'y':
				if (s.equalsIgnoreCase("yes"))
					return true;
				break;
			}
		}
		return false;
	}
	
	public static class ComplexObjectException extends ExpressionException {}

	/**
	 * Dates and numeric values qualify at once. Other strings are trimmed and screened by their
	 * first character before the more expensive parseCrazyDate: signs and dots are rejected, since
	 * real numbers were already accepted above, and so are "false" and "no".
	 */
	static boolean internalIsNumericDate(Object date)
	{
		if (date instanceof Date)
			return true;

		if (internalIsNumeric(date))
			return true;

		if (date instanceof String)
		{
			final String s = ((String) date).trim();
			if (s.length() == 0)
				return false;

			switch (s.charAt(0))
			{
			  case '+':
			  case '-':
			  case '.':
				return false;

			  case '0':
			  case '1':
			  case '2':
			  case '3':
			  case '4':
			  case '5':
			  case '6':
			  case '7':
			  case '8':
			  case '9':
				break;

			  case 'F':
			  case 'f':
				if (s.equalsIgnoreCase("false"))
					return false;
				break;

			  case 'N':
			  case 'n':
				if (s.equalsIgnoreCase("no"))
					return false;
				break;

			  case 'D':
			  case 'A':
			  case 'J':
			  case 'j':
			  case 'S':
			  case 'O':
			  case 'M':
			  case 'a':
			  case 'd':
			  case 'm':
			  case 's':
			  case 'o':
			  case '{':
				// Strings starting with a digit, one of the listed letters or '{' go on to the
				// date parser; any other first character is rejected without parsing.
				break;

			  default:
				return false;
			}
			Date d = OleDateTime.parseCrazyDate(s);
			return  (d != null);
		}
		return false;
	}

	/**
	 * A number or a trimmed string that parses to a finite, non-NaN value. A single digit such as
	 * "7" is accepted without parsing. A parse failure such as "12abc" is caught and gives false.
	 */
	public static boolean internalIsNumeric(Object o)
	{
		if (o instanceof Number)
			return true;

		if (o instanceof String)
		{
			try
			{
				String s = (String) o;
				s = s.trim();
				if (s.length() == 0)
					return false;

				switch (s.charAt(0))
				{
				  case '0':
				  case '1':
				  case '2':
				  case '3':
				  case '4':
				  case '5':
				  case '6':
				  case '7':
				  case '8':
				  case '9':
						// Longer strings starting with a digit deliberately fall through into the
						// parsing case below.
						if(s.length() == 1) /* single digit no */
							return true;
				  case '.':
				  case '+':
				  case '-':
				  	{
						double d = CFDouble.parseDouble(s);
						return !Double.isInfinite(d) && !Double.isNaN(d);
					}

				  default:
					return false;
				}

			}
			catch (RuntimeException pe) {
			}
		}

		return false;
	}

	/* Only run _Map on types that are not primitive (or sneaky primitives). */
	public static boolean isNotMap(Object x)
	{
		// x must not be null, since arrays are detected through getClass.
		return x instanceof Number || x instanceof Boolean || x instanceof Date
			|| x instanceof String || x instanceof List || x.getClass().isArray();
	}

	public static byte[] _Binary(String s, String encoding)
	{
		try
		{
			// Unknown encoding names are reported as EncodingException rather than a checked
			// exception.
			return s.getBytes(encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new EncodingException(encoding);
		}
	}
	public static class BinaryConversionException extends ExpressionException
	{
		public final Class sourceType;
		BinaryConversionException(Class sourceType)
		{ this.sourceType = sourceType; }
	}

	/**
	 * Reduces a query column to a single value: the row at the current position of its table as
	 * the page context reports it, or the first row when no table is reported. Example: current
	 * row 3 reads qc.get(2). Other values pass through unchanged.
	 */
	public final Object _autoscalarize(Object o)
	{
		if (o instanceof QueryColumn) {
			QueryColumn qc = (QueryColumn)o;
			QueryTable table = pageContext.checkForQueryTable(
					(QueryTable)qc.getParentTable());
			int pos;
			if (table != null)
				pos = table.getCurrentRow()-1;
			else
				pos = 0;
			return qc.get(pos);
		} else {
			return o;
		}
	}

	public final Object _autoscalarize(Variable v)
	{
		Object result = null;
		try
		{
			result = _autoscalarize(_get(v));
		}
		catch(Exception e)
		{
			// On any failure the name is retried, lowercased, as a built-in page method, so a bare
			// function name can be used as a value. Unlike the String form, this fallback ignores
			// autoscalarize_BIF.
			result = (coldfusion.runtime.CFPageMethod.getInstance(v.getKey().toString().toLowerCase()));
			if (null == result)
				throw e;
		}
		return result;
	}

	public final Object _autoscalarize(Variable v, int incrdecrOp)
	{
		// The increment form has no built-in function fallback, so an undefined name always
		// throws.
		return _autoscalarize(_get(v, incrdecrOp));
	}

	public final Object _autoscalarize(String varName)
	{
		return _autoscalarize(varName, -1);
	}

	public Object _autoscalarizeWS(String varName)
	{
		// Same as _autoscalarize(String) but not final, so subclasses can change it.
		return _autoscalarize(varName, -1);
	}

	public final Object _autoscalarizeWithoutLocalScope(String varName)
	{
		return _autoscalarizeWithoutLocalScope(varName, -1);
	}

	public final Object _autoscalarize(String varName, int incrDecrOp)
	{
		Object result = null;
		try
		{
			result = _autoscalarize(_get(varName, incrDecrOp));
		}
		catch(RuntimeException e)
		{
			// The fallback applies to any runtime exception from the lookup, not only an undefined
			// name, and when it finds nothing the original exception is rethrown.
			if(autoscalarize_BIF){
				result = (coldfusion.runtime.CFPageMethod.getInstance(varName.toLowerCase()));
			}
			if (null == result)
				throw e;
		}
		return result;
	}

	public final Object _autoscalarizeWithoutLocalScope(String varName, int incrDecrOp)
	{
		// Skips the function-local scope and has no built-in function fallback.
		return _autoscalarize(_get(varName, incrDecrOp, true));
	}

	public final Object _LhsResolve(Map container, String[] keys)
	{
		// Resolution for the left side of an assignment starts at the first key of the container.
		return DotResolver.LhsResolve(container, keys, 0);
	}

	public final Object _LhsResolve(Variable var, String[] keys)
	{
		return _LhsResolve(StructStemGet(var), keys);
	}

	public final Object _LhsResolve(String varName, String[] keys)
	{
		// The stem is fetched as a Map by its simple name through the symbol table.
		return _LhsResolve(pageContext.SymTab_getMapFromSimpleValidName(varName), keys);
	}

	public final Object _resolve(Map stem, String[] keys) throws IllegalAccessException
	{
		return _resolve(stem, keys, -1, false, false);
	}

	public final Object _resolve(Map stem, String[] keys, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
		return _resolve(stem, keys, -1, isSafePreHook, isSafePostHook);
	}

	public final Object _resolve(Map stem, String[] keys, int incrDecrOp) throws IllegalAccessException
	{
		return _resolve(stem, keys, incrDecrOp, false, false);
	}

	/**
	 * With one key the value is read straight from the map; a missing key yields null under
	 * isSafePreHook and throws otherwise. Longer paths go through DotResolver. A null result
	 * returns before any increment, so a safe miss never writes anything.
	 */
	public final Object _resolve(Map stem, String[] keys, int incrDecrOp,  boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
		if( (null == stem) && isSafePostHook && (keys.length <= 1))
			return null;
		Object result;
		if(keys.length  == 1){
			result = (stem).get(keys[0]);
			if(result == null){
				if(isSafePreHook)
					return null;
				else
					throw new UndefinedElementException(stem, keys[0]);
			}
		}
		else{
			result = DotResolver.resolveSplitNameInMap(stem, keys, isSafePreHook);
		}
		if (result == null)
			return null;
		if (incrDecrOp != -1)
		{
			switch (incrDecrOp)
			{
				case 231:
				Double tempresult = new Double(Cast._double(result) - 1);
				// The write-back goes through _structSetAt with the same keys, so the stored
				// Double replaces the value at the end of the path.
				_structSetAt(stem, keys, tempresult);
				return tempresult;

				case 232:
				_structSetAt(stem, keys, new Double(Cast._double(result) - 1));
				return result;


				case 233:
				tempresult = new Double(Cast._double(result) + 1);
				_structSetAt(stem, keys, tempresult);
				return tempresult;

				case 234:
				_structSetAt(stem, keys, new Double(Cast._double(result) + 1));
				return result;

				default:
				break;
			}
		}
		return result;
	}

	public final Object _resolve(Variable var, String[] keys) throws IllegalAccessException
	{
		return _resolve(var, keys, -1, false, false);
	}

	public final Object _resolve(Variable var, String[] keys, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
	   return _resolve(var, keys, isSafePreHook, isSafePostHook, false);
	}

	public final Object _resolve(Variable var, String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException
	{
		return _resolve(var, keys, -1, isSafePreHook, isSafePostHook, isStemSafe);
	}

	public final Object _resolve(Variable var, String[] keys, int incrDecrOp) throws IllegalAccessException
	{
		return _resolve(var, keys, incrDecrOp, false, false);
	}

	public final Object _resolve(Variable var, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
		return _resolve(var, keys, incrDecrOp, isSafePreHook, isSafePostHook, false);
	}

	/**
	 * A bound, defined Variable is resolved from its cached value cast to a Map; otherwise the
	 * path is resolved by name. A missing element gets the variable's name as its base name before
	 * it is rethrown.
	 */
	public final Object _resolve(Variable var, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException
	{
		if((null == var) && isSafePostHook && (keys.length <= 1))
			return null;

		Object foundValue;
		try
		{
			if (var.inScope && var.isDefined())
				foundValue = DotResolver.resolveSplitNameInMap(Cast._Map((Object)var.value), keys, isSafePreHook);
			else
				foundValue = resolveCanonicalName(var.getKey().toString(), keys, isSafePreHook, isSafePostHook, isStemSafe);
		}
		catch(UndefinedElementException uex)
		{
			uex.setBaseName(var.getKey().toString());
			throw uex;
		}
		if (foundValue == null)
			return null; //isSafePreHook case
		if (incrDecrOp != -1)
		{
			switch (incrDecrOp)
			{
				case 231:
				Double tempFoundValue = new Double(Cast._double(foundValue) - 1);
				_structSetAt(var, keys, tempFoundValue);
				return tempFoundValue;

				case 232:
				_structSetAt(var, keys, new Double(Cast._double(foundValue) - 1));
				return foundValue;


				case 233:
				tempFoundValue = new Double(Cast._double(foundValue) + 1);
				_structSetAt(var, keys, tempFoundValue);
				return tempFoundValue;

				case 234:
				_structSetAt(var, keys, new Double(Cast._double(foundValue) + 1));
				return foundValue;

				default:
				break;
			}
		}

		return foundValue;
	}

	public final Object _resolve(String varName,
						String[] keys) throws IllegalAccessException
	{
		return _resolve(varName, keys, -1, false, false);
	}

	public final Object _resolve(String varName,
						String[] keys, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
	  return _resolve(varName, keys, isSafePreHook, isSafePostHook, false);
	}

	public final Object _resolve(String varName,
						String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException
	{
		return _resolve(varName, keys, -1, isSafePreHook, isSafePostHook, isStemSafe);
	}

	public final Object _resolve(String varName,
						String[] keys, int incrDecrOp) throws IllegalAccessException
	{
		return _resolve(varName, keys, incrDecrOp, false, false);
	}

	public final Object _resolve(String varName,
						String[] keys,
						int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
		 return _resolve(varName, keys, incrDecrOp, isSafePreHook, isSafePostHook, false);
	}

	public final Object _resolve(String varName,
						String[] keys,
						int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException
	{
		if( (null == varName) && isSafePostHook && (keys.length <= 1))
			return null;
		// Resolution and the safe-navigation rules are all handled by resolveCanonicalName; this
		// method only adds the increment write-back.
		Object foundValue = resolveCanonicalName(varName, keys, isSafePreHook, isSafePostHook, isStemSafe);
		if (foundValue == null)
			return null; // isSafePreHook case
		if (incrDecrOp != -1)
		{
			switch (incrDecrOp)
			{
				case 231:
				Double tempFoundValue = new Double(Cast._double(foundValue) - 1);
				_structSetAt(varName, keys, tempFoundValue);
				return tempFoundValue;

				case 232:
				_structSetAt(varName, keys, new Double(Cast._double(foundValue) - 1));
				return foundValue;


				case 233:
				tempFoundValue = new Double(Cast._double(foundValue) + 1);
				_structSetAt(varName, keys, tempFoundValue);
				return tempFoundValue;

				case 234:
				_structSetAt(varName, keys, new Double(Cast._double(foundValue) + 1));
				return foundValue;

				default:
				break;
			}
		}
		return foundValue;
	}

	public final Object resolveCanonicalName(String varName, String[] keys)
	{
		return resolveCanonicalName(varName, keys, false, false);
	}

	public final Object resolveCanonicalName(String varName, String[] keys, boolean isSafePreHook, boolean isSafePostHook)
	{
		return resolveCanonicalName(varName, keys, isSafePreHook, isSafePostHook, false);
	}

	/**
	 * Resolves varName followed by keys through the page context. A single key uses a scope
	 * search. Longer paths go through the symbol table with the base name prepended, and a path
	 * whose last key exists but maps to null returns null rather than throwing.
	 */
	public final Object resolveCanonicalName(String varName, String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe)
	{
		if( (null == varName) && isSafePostHook && (keys.length <= 1))
			return null;
		if(keys.length == 1){
			ScopeSearchResult ssr = null;
			ssr = new ScopeSearchResult(varName, keys);
			if (pageContext.searchScopes(ssr))	{
				return ssr.get();
			}
			else{
				// When isStemSafe is set and the base variable itself is undefined, the result is
				// null; a defined base with a missing key still throws.
				if(isSafePreHook){
					return null;
				}
				else if (isStemSafe) {
					Map stem = Cast._Map(_get(varName, true));
					if (stem == null) {
						return null;
					}
					throw new UndefinedElementException(keys, keys[0]); // just to maintain same behaviour as below single dot resolver exception
				}
				else{
					throw new UndefinedElementException(keys, keys[0]);
				}
			}
		}
		// Example: varName "a" with keys ["b", "c"] becomes ["a", "b", "c"] for the symbol table
		// lookup.
		String[] keysPlusBase = new String[keys.length + 1];
		System.arraycopy(keys, 0, keysPlusBase, 1, keys.length);
		keysPlusBase[0] = varName;
		Object obj = null;
		obj = pageContext.SymTab_resolveSplitName(keysPlusBase);
		
		if (obj == null) {
			// key might point to null, which should be returned
			try {
				Map stem;
				if (isStemSafe) {
					stem = Cast._Map(_get(varName, true));
					if (stem == null) {
						// With isStemSafe, an undefined base is raised as
						// UndefinedVariableException, which neither catch below handles, so it
						// propagates.
						throw new UndefinedVariableException(keys[0]);
					}
				}
				else {
					stem = Cast._Map(_get(varName));
				}
				if (DotResolver.containsKey(stem, keys) == 2) { 
					return null; // means key exists and points to a null. NOT an exception case
				}
			}
			catch (UndefinedElementException e) {				
				
			}
			catch (ScopeCastException e) { // rare case ..  when _get(varName) returns something caster not able to cast. 
				
			}
		}
				
		if (obj != null)
		{
			return obj;
		}
		else
		{
			if(isSafePreHook){
				// Under isSafePreHook a miss returns null only when every key but the last
				// resolves. For ["b", "c"] this looks up ["a", "b"], so a missing "c" yields null
				// while a missing "b" still throws.
				String[] keysPlusBaseMinusLastKey = new String[keys.length];
				System.arraycopy(keys, 0, keysPlusBaseMinusLastKey, 1, keys.length-1);
				keysPlusBaseMinusLastKey[0] = varName;
				Object objMinusLastKey = pageContext.SymTab_resolveSplitName(keysPlusBaseMinusLastKey);
				if(objMinusLastKey != null)
					return null;
			}
			throw new UndefinedElementException(keys, keys);
		}
	}

	public final Object _resolveAndAutoscalarize(Map container, String[] keys) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(container, keys, -1, false, false);
	}

	public final Object _resolveAndAutoscalarize(Map container, String[] keys, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(container, keys, -1, isSafePreHook, isSafePostHook);
	}

	public final Object _resolveAndAutoscalarize(Map container, String[] keys, int incrDecrOp) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(container, keys, incrDecrOp, false, false);
	}

	public final Object _resolveAndAutoscalarize(Map container, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
		if( (null == container) && isSafePostHook && (keys.length <= 1))
			return null;
		try
		{
			// The resolved value is autoscalarized, so a query column in the path becomes its
			// current-row value.
			return _autoscalarize(_resolve(container, keys, incrDecrOp, isSafePreHook, isSafePostHook));
		}
		catch(UndefinedElementException uex)
		{
			throw uex;
		}
	}


	public final Object _resolveAndAutoscalarize(Variable var, String[] keys) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(var, keys, -1, false, false);
	}

	public final Object _resolveAndAutoscalarize(Variable var, String[] keys, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(var, keys, isSafePreHook, isSafePostHook, false);
	}

	public final Object _resolveAndAutoscalarize(Variable var, String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(var, keys, -1, isSafePreHook, isSafePostHook, isStemSafe);
	}

	public final Object _resolveAndAutoscalarize(Variable var, String[] keys, int incrDecrOp) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(var, keys, incrDecrOp, false, false);
	}

	public final Object _resolveAndAutoscalarize(Variable var, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
		 return _resolveAndAutoscalarize(var, keys, incrDecrOp, isSafePreHook, isSafePostHook, false);
	}

	public final Object _resolveAndAutoscalarize(Variable var, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException
	{
		if( (null == var) && isSafePostHook && (keys.length <= 1))
			return null;
		try
		{
			return _autoscalarize(_resolve(var, keys, incrDecrOp, isSafePreHook, isSafePostHook, isStemSafe));
		}
		catch(UndefinedElementException uex)
		{
			// The base name is set here for the Map form as well as for lookups by name.
			uex.setBaseName(var.getKey().toString());
			throw uex;
		}
	}
	public final Object _resolveAndAutoscalarize(String var,
		   		   		   String[] keys) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(var, keys, -1, false, false);
	}
	public final Object _resolveAndAutoscalarize(String var,
		   		   		   String[] keys, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(var, keys, isSafePreHook, isSafePostHook, false);
	}

	public final Object _resolveAndAutoscalarize(String var,
		   		   		   String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(var, keys, -1, isSafePreHook, isSafePostHook, isStemSafe);
	}

	/**
	 * Overridable form that uses the default safe flags, so isStemSafe is always false here.
	 */
	public Object _resolveAndAutoscalarizeWS(String var,
		   		   		   String[] keys) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(var, keys, -1, false, false);
	}

	public Object _resolveAndAutoscalarizeWS(String var,
		   		   		   String[] keys, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(var, keys, -1, isSafePreHook, isSafePostHook);
	}


	public final Object _resolveAndAutoscalarize(String var,
		   		   		   String[] keys,
		   		   		   int incrDecrOp) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(var, keys, incrDecrOp, false, false);
	}

	public final Object _resolveAndAutoscalarize(String var,
		   		   		   String[] keys,
		   		   		   int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException
	{
		return _resolveAndAutoscalarize(var, keys, incrDecrOp, isSafePreHook, isSafePostHook, false);
	}

	public final Object _resolveAndAutoscalarize(String var,
		   		   		   String[] keys,
		   		   		   int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException
	{
		if( (null == var) && isSafePostHook && (keys.length <= 1))
			return null;
		try
		{
			return _autoscalarize(_resolve(var, keys, incrDecrOp,isSafePreHook, isSafePostHook, isStemSafe));
		}
		catch(UndefinedElementException uex)
		{
			uex.setBaseName(var);
			throw uex;
		}
	}

	/**
	 * A page counts as top level unless some ancestor tag is a ModuleTag, that is, unless it runs
	 * as a custom tag's template.
	 */
	protected boolean _isTopPage()
	{
		Tag caller = parent;
		while (caller != null) {
			if (caller instanceof ModuleTag)
				return false;
			else
				caller = caller.getParent();
		}
		return true;
	}

	/**
	 * A slot other than -1 takes a pooled handler from the page context. Slot -1 builds a fresh
	 * instance by reflection and records it in udfTags so release can free it. IOException passes
	 * through unchanged; other creation failures are wrapped with the tag class.
	 */
	public Tag _initTag(Class clazz, int slot, Tag parent) throws IOException
	{
		Tag tag;
		try
		{
			if (slot != -1)
				tag = (Tag)pageContext.getTagHandlerInstance(clazz, slot);
			else
				tag = (Tag)clazz.newInstance();
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new TagHandlerCreateException(clazz, e);
		}
		tag.setPageContext(pageContext);
		tag.setParent(parent);
		if (tag instanceof GenericTag)
			((GenericTag)tag).setCacheVarScope(slot);
		if (slot == -1) {
			if (udfTags == null)
				udfTags = new Stack();
			udfTags.push(tag);
		}
		return tag;
	}

	/**
	 * Only EVAL_BODY_BUFFERED pushes a BodyContent: the tag receives it before doInitBody, and the
	 * returned writer becomes the body's output. Every push must be matched by _popBody with the
	 * same mode to restore the enclosing writer.
	 */
	public final JspWriter _pushBody(BodyTag tag, final int mode, JspWriter out) throws JspException
	{
		if (mode == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED)
		{
			BodyContent bc = pageContext.pushBody();
			tag.setBodyContent(bc);
			tag.doInitBody();
			return bc;
		}
		else
			return out;
	}

	public final JspWriter _popBody(final int mode, JspWriter out)
	{
		if (mode == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED)
			return pageContext.popBody();
		else
			return out;
	}

	/**
	 * Copies one row into a Struct keyed by columnList, by position, so columnList must not name
	 * more columns than the row holds. Nulls become "", BIT columns become 1 or 0 when the
	 * metadata knows the 1-based column type, and char[] values become Strings.
	 */
	public static Struct _queryRowDataToStruct(Object rowObj, String[] columnList, Object queryTableMetaDataObj) {
		Row row = (Row)rowObj;
		Struct rowData = new Struct( row.getSize() );
		for (int i = 0; i < columnList.length; i++) {
			Object value = row.getColumn(i);

			// null column values become empty strings
			if (value == null) {
				value = "";
			} else {
				// BIT columns are converted to 0 / 1
				if (queryTableMetaDataObj != null) {
					QueryTableMetaData queryTableMetaData = (QueryTableMetaData)queryTableMetaDataObj;
					if (queryTableMetaData.isTypeKnown(i+1)) {
						Integer sqlType = queryTableMetaData.getColumnType(i+1, false);
						if (sqlType.intValue() == java.sql.Types.BIT) {
							value = Cast._boolean(value)? (new Integer(1)) : (new Integer(0));
						}
					}
				}
				if (value instanceof char[]) {
					value = new String((char[])value);
				}
			}

			rowData.put(columnList[i], value);
		}
		return rowData;
	}

	public static class TagHandlerCreateException extends ExpressionException
	{
		public Class tagClass;
		public Exception rootCause;
		TagHandlerCreateException(Class c, Exception e)
		{
			rootCause = e;
			tagClass = c;
		}
	}

	/**
	 * A tag or attribute with no registered constraint passes unchecked. A failed constraint
	 * raises IllegalAttributeValueException named after calledName when given, else after tagName,
	 * with the validator's message and detail joined. The value is returned as is so the call can
	 * sit inside an expression.
	 */
	public static Object _validateTagAttrValue(String tagName, String attrName, Object value, String calledName) {
		CFMLTagValidator tagValidator = CFMLTagLibrary.lookup(tagName);
		CFTypeValidator constraint = null;
		if (tagValidator != null) {
			constraint = tagValidator.getAttrConstraint(attrName);
		}
		if (constraint != null) {
			try {
				constraint.validate(value);
			} catch (CFTypeValidationException ex) {
				if (calledName == null) {
					throw new IllegalAttributeValueException(tagName,attrName, ex.getMessage()+ ex.getDetail());
				} else {
					throw new IllegalAttributeValueException(calledName,attrName, ex.getMessage()+ ex.getDetail());
				}
			}
		}
		return value;
	}

	public static String _validateTagAttrConfiguration(String tagName, String switchedAttrValue, String attrList, String calledName) {
		CFMLTagValidator tagValidator = CFMLTagLibrary.lookup(tagName);
		if (tagValidator != null) {
			// attrList is split on commas before the validator checks which attributes are
			// present.
			tagValidator.validateAttrConfiguration(switchedAttrValue, ListFunc.getList(attrList, ","), calledName);
		}
		return switchedAttrValue;
	}

	public static double _validateTagAttrValue(String tagName, String attrName, double value, String calledName) {
		// The primitive forms box the value only to validate it and return the original primitive.
		Double obj = new Double(value);
		_validateTagAttrValue(tagName, attrName, obj, calledName);
		return value;
	}

	public static int _validateTagAttrValue(String tagName, String attrName, int value, String calledName) {
		Integer obj = new Integer(value);
		_validateTagAttrValue(tagName, attrName, obj, calledName);
		return value;
	}

	public static long _validateTagAttrValue(String tagName, String attrName, long value, String calledName) {
		Long obj = new Long(value);
		_validateTagAttrValue(tagName, attrName, obj, calledName);
		return value;
	}

	public static short _validateTagAttrValue(String tagName, String attrName, short value, String calledName) {
		Short obj = new Short(value);
		_validateTagAttrValue(tagName, attrName, obj, calledName);
		return value;
	}

	public static byte _validateTagAttrValue(String tagName, String attrName, byte value, String calledName) {
		Byte obj = new Byte(value);
		_validateTagAttrValue(tagName, attrName, obj, calledName);
		return value;
	}

	public static char _validateTagAttrValue(String tagName, String attrName, char value, String calledName) {
		Character obj = new Character(value);
		_validateTagAttrValue(tagName, attrName, obj, calledName);
		return value;
	}

	public static float _validateTagAttrValue(String tagName, String attrName, float value, String calledName) {
		Float obj = new Float(value);
		_validateTagAttrValue(tagName, attrName, obj, calledName);
		return value;
	}

	public static boolean _validateTagAttrValue(String tagName, String attrName, boolean value, String calledName) {
		_validateTagAttrValue(tagName, attrName, value? Boolean.TRUE : Boolean.FALSE, calledName);
		return value;
	}

	public static String _validateTagAttrValue(String tagName, String attrName, String value, String calledName) {
		_validateTagAttrValue(tagName, attrName, (Object)value, calledName);
		return value;
	}

	public static Date _validateTagAttrValue(String tagName, String attrName, Date date, String calledName) {
		_validateTagAttrValue(tagName, attrName, (Object)date, calledName);
		return date;
	}

	/**
	 * Cast failures of any kind are reported as InvalidLoopCollectionException, carrying the
	 * object's text.
	 */
	public static Map _validatingMap(Object obj) {
		try {
			return Cast._Map(obj);
		} catch (Exception ex) {
			throw new InvalidLoopCollectionException(obj.toString());
		}
	}

	public static Iterator _iteratorCollection(Object obj) {
		// Collections iterate their elements; anything else is cast to a Map and iterates its
		// keys.
		if (obj instanceof Collection) {
			return ((Collection)obj).iterator();
		}
		return _validatingMap(obj).keySet().iterator();
	}

	public static class InvalidLoopCollectionException extends ExpressionException
	{
		public String invalid;
		public InvalidLoopCollectionException(String invalid)
		{
			this.invalid = invalid;
		}
	}

	public static class UnsupportedBaseTypeException extends ExpressionException {
		public String methodName;
		public Object instance;
		public UnsupportedBaseTypeException(String methodName, Object instance){
			this.methodName = methodName;
			this.instance = instance;
		}
	}

	public static class MemberFunctionInvocationException extends ApplicationException {
		public String message;
		public String detailMessage;
		public MemberFunctionInvocationException(Throwable throwable,  String methodName){
			super(throwable);
			// The message comes from the resource bundle with the method name filled in, and the
			// inherited detail takes the wrapped throwable's message.
			message = RB.getString(CfJspPage.class, "CfJspPage.MemberFunction", methodName);
			detail = throwable.getMessage();
			if(detailMessage == null || detailMessage.length() == 0 ){
				detailMessage = " ";
			}
		}
	}

	/* *** _arraySetAt Public Function - Signatures ***

	Major Signatures:
	 - _arraySetAt(~variable~, ~object[]~, ~object~)
	 - _arraySetAt(~string~, ~object[]~, ~object~)
	 - _arraySetAt(~object~, ~object[]~, ~object~)

	Minor Signatures:
	- _arraySetAtInt(~variable~, ~Object[]~, ~int~)
		- wraps int in Integer and calls Major Sig
	- _arraySetAtDouble(~variable~, ~Object[]~, ~double~)
		- wraps double in Double and calls Major Sig
	- _arraySetAtBoolean(~variable~, ~Object[]~, ~boolean~)
		- wraps boolean in Boolean and calls Major Sig


	*/

	public final void _arraySetAt(Variable vStem, Object[] indices, Object value)
	{
		// If the variable is undefined, a new Array or Struct is created from the first index and
		// stored straight into vStem.value before the path is written. Bounds errors are tagged
		// with the variable's name.
		Object container;
		try
		{
			container = _get(vStem);
		}
		catch (UndefinedVariableException ex)
		{
			container = createInitialValue(indices);
			vStem.value = container;
		}
		try{
			_arraySetAt(container, indices, value);
		} catch(ArrayBoundException abex) {
			abex.setVariableName(vStem.name);
			throw abex;
		}
	}
	public final void _arraySetAt(String varName, Object[] indices, Object value)
	{
		Object container;
		try {
			container = _get(varName);
		} catch(UndefinedVariableException ex) {
			// After creating the container under the name, an Array is read back so the write
			// lands on the instance the page context holds.
			container = createInitialValue(indices);
			pageContext.setAttribute(varName, container);
			if (container instanceof Array)
				container = pageContext.getAttribute(varName);
		}

		try{
			_arraySetAt(container, indices, value);
		} catch(ArrayBoundException abex) {
			abex.setVariableName(varName);
			throw abex;
		}
	}

	public final void _arraySetAtInt(Variable varName, Object[] indices, int value)
	{
		_arraySetAt(varName, indices,  Integer.valueOf(value));
	}

	public final void _arraySetAtDouble(Variable varName, Object[] indices, double value)
	{
		_arraySetAt(varName, indices,  Double.valueOf(value));
	}

	public final void _arraySetAtBoolean(Variable varName, Object[] indices, boolean value)
	{
		_arraySetAt(varName, indices,  Boolean.valueOf(value));
	}

	/**
	 * Chooses the container for a first assignment: an int-castable first index gives an Array
	 * with one dimension per index, and anything else a Struct. Example: [2, 3] gives a 2-D Array,
	 * ["x", 1] a Struct.
	 */
	public final Object createInitialValue(Object[] indices)
	{
		Object result;
		try
		{
			Cast._int(indices[0], /* unknownBooleanIsFalse = */false);
			result = new Array(indices.length);
		}
		catch (Exception ex2)
		{
			result = new Struct();
		}
		return result;
	}

	/**
	 * Walks every index but the last, creating any missing level on the way. An int index creates
	 * an Array one dimension lower than the current container, an XmlNodeList gets a child list,
	 * and anything else gets a Struct. The last index is written with initializer false, so an
	 * Array value is copied.
	 */
	public static void _arraySetAt(Object stem, Object[] indices, Object value)
	{
		Object result = stem;
		int i=0;
		for (i=0; i<(indices.length-1); i++)
		{
			try
			{
				// Any exception from the read, not only a missing element, triggers creation of
				// the intermediate level.
				result = _arrayGetAt(result, indices[i]);
			}
			catch (Exception noGoodies)
			{
				Object newElement;
				try
				{
					Cast._int(indices[i]);
					newElement = new Array(ArrayUtil.dimensionOf(result)-1);
				}
				catch (Exception ex)
				{
					if(result instanceof XmlNodeList){
						newElement = new XmlNodeList((XmlNodeList)result, Cast._String(indices[i]));
					}
					else
						newElement = new Struct();
				}

				// Intermediate containers are inserted as initializers so the reference stored is
				// the one the loop continues into.
				_arrayset(result, indices[i], newElement, true);
				result = newElement;
			}
		}
		try
		{
			_arrayset(result, indices[i], value, false);
		} catch(ArrayIndexOutOfBoundsException oobEx) {
			// Raised for a plain Java array that is too short; the index reported is the original
			// 1-based one.
			throw new ArrayBoundException(Cast._int(indices[i]));
		}
	}

	private Map StructStemGet(Variable stem)
	{
		// A bound, defined Variable has its value registered under its name if absent and that map
		// is returned; otherwise the map is looked up by name.
		if (stem.inScope && stem.isDefined())
			return pageContext.SymTab_setValidSimpleNameIfNonexistent(stem.name, stem.value);
		else
			return pageContext.SymTab_getMapFromSimpleValidName(stem.name);
	}

	public final void _structSetAt(Variable stem, Object[] indices, Object value) throws IllegalAccessException
	{
		pageContext.SymTab_setSplitNameInMap(StructStemGet(stem), indices, value);
	}

	public final void _structSetAt(String stemName ,Object[] indices, Object value) throws IllegalAccessException
	{
		pageContext.SymTab_setValidatedSplitNameInString(stemName, indices, value);
	}

	public final void _structSetAt(Object stem,Object[] indices, Object value) throws IllegalAccessException
	{
		pageContext.SymTab_setSplitNameInMap(Cast._Map(stem), indices, value);
	}

	private static boolean StringCouldBeODBCDateTime(String str)
	{
		str = str.trim();
		// Example: "{ts '...'}" and "{d '...'}" count as ODBC date or time literals, whose quotes
		// must stay unescaped.
		return str.charAt(0) == '{' && (str.charAt(1) == 't' || str.charAt(1) == 'd') && (str.charAt(2) == 's' || str.charAt(2) == ' ');
	}

	public static Object _escapeSingleQuotes(Object o)
	{
		if (o instanceof String)
			return _escapeSingleQuotes((String) o);
		else
			return o;
	}

	public static String _escapeSingleQuotes(String s)
	{
		// Every run of one or two quotes becomes exactly two, so "O'Brien" becomes "O''Brien", an
		// already doubled "it''s" stays as it is, and three quotes become four.
		if (s.indexOf("'") > -1 && !StringCouldBeODBCDateTime(s))
			return StringFunc.REReplace(s, "'{1,2}", "''", "ALL", true);
		else
			return s;
	}

	public final Object _invoke(Object instance, String methodName, Map args) throws Throwable
	{
		return _invoke(instance, methodName, args, false, false);
	}
	/**
	 * Named-argument call. Components are checked first: interfaces cannot be invoked, and the
	 * others must verify their interface implementations before the call. A Map is accepted only
	 * when it holds a UDFMethod under the exact method name. Under isSafePreHook any failure,
	 * including an unsupported target, yields null.
	 */
	public final Object _invoke(Object instance, String methodName, Map args, boolean isSafePreHook, boolean isSafePostHook) throws Throwable
	{
		try
		{
			if( (null == instance) && isSafePostHook )
				return null;

			if (instance instanceof NamedInvokable)
			{
				if( instance instanceof TemplateProxy )
				{
					if( ((TemplateProxy)instance).isInterface() )
					{
						InterfaceRuntimeExceptions.throwInvokeInterfaceException(((TemplateProxy) instance).getName());
					}
					else
					{
						((TemplateProxy)instance).verifyInterfacesImpl(pageContext);
					}
				}

				return ((NamedInvokable)instance).invoke(methodName, args, pageContext);
			}
			else if(instance instanceof Map){
				Object udfMethod = ((Map)instance).get(methodName);
				if(udfMethod instanceof UDFMethod){
					UDFMethod UDFRep = (UDFMethod)udfMethod;
					return UDFRep.invoke(null,methodName, this, args);
				}
			}
			  throw new CannotUseNamedArgsException(instance, methodName);
		}
		catch(Throwable t)
		{
			if(!isSafePreHook){
				throw t;
			}
			return null;
		}
	}
	public static class CannotUseNamedArgsException extends ExpressionException
	{
		public String methodName;
		public String instanceType;
		public Object instance;
		public CannotUseNamedArgsException(Object instance, String name)
		{
			this.instance = instance;
			this.instanceType = instance.getClass().getName();
			this.methodName = name;
		}
	}
	public final Object _invoke(Object instance, String methodName, Object[] args) throws Throwable
	{
		return _invoke(instance, methodName, args, false, false);
	}

	/**
	 * Positional call, tried in order: Invokable objects; scopes and structs holding a UDF under
	 * the name; member functions found through method handles; finally reflection through
	 * StructBean. A null instance throws unless isSafePostHook asks for null.
	 */
	public final Object _invoke(Object instance, String methodName, Object[] args, boolean isSafePreHook, boolean isSafePostHook) throws Throwable
	{
		try
		{
			if( (null == instance) && isSafePostHook )
			{
				return null;
			}
			if(instance == null) {
				throw new UninitializedValueException();
			}
			if (instance instanceof Invokable)
				return ((Invokable)instance).invoke(methodName, args, pageContext);
			else if(instance instanceof Scope || instance instanceof ArgumentCollection || instance instanceof AttributeCollection || instance instanceof Struct){
				Map instanceMap = (Map)instance;
				Object methodVal = instanceMap.get(methodName);
				if(methodVal != null && methodVal instanceof UDFMethod){
					return _invokeUDF(methodVal, methodName, (CFPage)this, args);
				}
			}
			Object _instance;
			if(instance instanceof QueryColumn){
				// A query column is reduced to its current-row value before member-function
				// lookup, but the StructBean fallback still sees the original column.
				_instance = _autoscalarize(instance);
			}
			else{
				_instance = instance;
			}
			if (IS_MEMBER_FUNCTIONS_ENABLED) {
				// The first class in the factory's list that the instance belongs to and that has
				// a handle of this name and arity wins.
				for(Class aClass : MethodHandleFactory.memberFunctionClazz){
					if(aClass.isInstance( _instance )){
						MethodHandleData mHandle = MethodHandleFactory.getHandle(aClass, methodName, args.length);
						// For the first class in the factory's list, a missing handle is retried
						// as a Date method on the instance's text parsed as a date. Any exception
						// from the parse or the call is swallowed and dispatch continues.
						if(mHandle == null && aClass == MethodHandleFactory.memberFunctionClazz.get(0)){//retry for date
							MethodHandleData datemHandle = MethodHandleFactory.getHandle(Date.class, methodName, args.length);

							if(datemHandle != null){
								try{
									_instance = DateUtils.parseDateTime(_instance.toString());
									return invokeMethodHandle(datemHandle, _instance, args, Date.class);
								}catch(Exception e){
								}
							}
						}
						if(mHandle != null){
							return invokeMethodHandle(mHandle, _instance, args, aClass);
						}
					}
				}
			}
			Object manipInstance = instance;
			if(manipInstance instanceof XmlNodeList){
				// An XmlNodeList is reflected on through its first node.
				manipInstance = ((XmlNodeList)manipInstance).getNode(0);
			}
			StructBean x = new StructBean(manipInstance);
			try
			{
				return x.invoke(methodName, args);
			}
			catch (NoSuchMethodException ex)
			{
				throw new UnsupportedBaseTypeException(methodName, manipInstance);
			}
		}
		catch(Throwable t)
		{
			if(!isSafePreHook){
				throw t;
			}
			return null;
		}
	}

	/**
	 * Marks a member-function call as in progress on the FusionContext and clears the mark in
	 * finally. Static handles receive the instance first, while instance handles receive this page
	 * and then the instance. The count given to resolveArgs equals the number of those leading
	 * arguments. Up to five arguments are passed directly; more go through invokeWithArguments.
	 */
	private Object invokeMethodHandle(MethodHandleData mHandleData, Object instance, Object[] args, Class aClass) throws Throwable{
		MethodHandle mHandle = mHandleData.getMethodHandle();
		/* Set memberFunctions mode for invoking the user defined functions */
		FusionContext.getCurrent().setMemberFuncCallInProcess(true);
		if(mHandleData.isStatic()){
			args = MethodHandleFactory.resolveArgs(mHandleData , args, 1);
			try {
				switch (args.length)
				{
				case 0: return (Object) mHandle.invoke(instance);
				case 1: return (Object) mHandle.invoke(instance, args[0]);
				case 2: return (Object) mHandle.invoke(instance, args[0], args[1]);
				case 3: return (Object) mHandle.invoke(instance, args[0], args[1], args[2]);
				case 4: return (Object) mHandle.invoke(instance, args[0], args[1], args[2], args[3]);
				case 5: return (Object) mHandle.invoke(instance, args[0], args[1], args[2], args[3], args[4]);
				default:
					{
						// The instance is cast to the matched class so invokeWithArguments sees
						// the parameter type the handle expects.
						Object[] argumets = new Object[args.length + 1];
						argumets[0] = aClass.cast(instance);
						System.arraycopy(args, 0, argumets, 1, args.length);
						return (Object) mHandle.invokeWithArguments(argumets);
					}
				}
			}catch(NeoException neoEx){
				// Runtime exceptions and aborts pass through unchanged; everything else is wrapped
				// so the error names the member function.
				throw neoEx;
			}catch(Throwable throwable){
				if(NeoException.unwrap(throwable) instanceof AbortException)
					throw throwable;
				// Still inside the call, since finally has not run, so a wrapped CustomException
				// from the static path is rethrown as is. The instance path has no such exception.
				if(FusionContext.getCurrent().isMemberFuncCallInProcess() && 
				        throwable instanceof RuntimeWrapper && ((RuntimeWrapper)throwable).getRootCause() instanceof CustomException )
					throw throwable;
				throw new MemberFunctionInvocationException(throwable, mHandleData.getMethodName());
			}finally{
				/* Reset memberFunctions mode */
				FusionContext.getCurrent().setMemberFuncCallInProcess(false);
			}
		}else{
			args = MethodHandleFactory.resolveArgs(mHandleData , args, 2);
			try {
				switch (args.length)
				{
				case 0: return (Object) mHandle.invoke(this, instance);
				case 1:	return (Object) mHandle.invoke(this, instance, args[0]);
				case 2:	return (Object) mHandle.invoke(this, instance, args[0], args[1]);
				case 3:	return (Object) mHandle.invoke(this, instance, args[0], args[1], args[2]);
				case 4:	return (Object) mHandle.invoke(this, instance, args[0], args[1], args[2], args[3]);
				case 5: return (Object) mHandle.invoke(this, instance, args[0], args[1], args[2], args[3], args[4]);
				default:
					{
						Object[] argumets = new Object[args.length + 2];
						argumets[0] = this;
						argumets[1] = aClass.cast(instance);
						System.arraycopy(args, 0, argumets, 2, args.length);
						return (Object) mHandle.invokeWithArguments(argumets);
					}
				}
			}catch(NeoException neoEx){
				throw neoEx;
			} catch(Throwable throwable){
				if(NeoException.unwrap(throwable) instanceof AbortException)
					throw throwable;
				throw new MemberFunctionInvocationException(throwable, mHandleData.getMethodName());
			}finally{
				/* Reset memberFunctions mode */
				FusionContext.getCurrent().setMemberFuncCallInProcess(false);
			}
		}
	}

	/**
	 * Hook for subclasses; the base page registers nothing.
	 */
	public void registerUDFs()
	{
	}

	protected void bindPageVariables( VariableScope varScope, LocalScope locScope )
	{
		// Only the variable scope is kept; the local scope argument is not used here.
		this.varScope = varScope;
	}

	/**
	 * Binding order for a name inside a function: a declared local, the LOCAL name itself as a
	 * variable holding the local scope, an existing argument, then the thread-local scope when
	 * running in a named user thread outside a module tag, and finally the variables scope.
	 * Without a local scope the variables scope is used directly.
	 */
	protected Variable bindPageVariable( String varName, VariableScope varScope, LocalScope locScope )
	{
		Variable var;
		if( locScope != null )
		{
			if( locScope.isDeclaredKey(varName) ) //this checks for the existence of the key, before lowercasing the key
			{
				var = locScope.bindInternal(varName);
			}
			else if("LOCAL".equalsIgnoreCase(varName))
			{
				var = new Variable( varName );
				var.set( locScope );
			}
			else
			{
				Object args = locScope.get("ARGUMENTS"); // the ARGUMENTS key is uppercase in the local scope
				// The argument path is taken only when the argument already has a non-null value.
				if (args != null && args instanceof ArgumentCollection && ( ((ArgumentCollection)args).get(varName) != null ))
				{
					var = ((ArgumentCollection)args).getVariable(varName);
				}
				else
				{
					FusionContext fusContext = FusionContext.getCurrent();
					if (fusContext != null
							&& fusContext.getCurrentUserThreadName() != null
							&& fusContext.pageContext != null
							&& fusContext.pageContext.getThreadLocalScope() != null
							&& (!fusContext.isUnderModuleTag()))
						var = fusContext.pageContext.getThreadLocalScope().bindInternal(varName);
					else
						var = varScope.bindInternal(varName);
				}
			}
		}
		else
		{
			var = varScope.bindInternal(varName);
		}
		return var;
	}

	protected Variable createImplicitVariable(String varName, VariableScope varScope)
	{
		return varScope.createVariable(varName);
	}

	public final void bindImportPath(String importPath) {
		importList = importPath;
	}

	public Variable bindPageVariable( String varName, LocalScope locScope )
	{
		// Missing scopes default to the page context's variable scope and the active function's
		// local scope.
		VariableScope scope = (varScope == null ? pageContext.getVariableScope() : varScope );
		locScope = (locScope == null ? pageContext.getActiveFunctionLocalScope() : locScope );
		return bindPageVariable( varName, scope, locScope );
	}

	/**
	 * When true, registerUDF replaces an existing definition instead of raising a
	 * duplicate-function error.
	 */
	boolean allowOverrides = false;

	/**
	 * Binds the UDF under its function-name key in the variable scope. A name that is already
	 * defined is an error unless overrides are allowed or the UDF name has one of the generated
	 * prefixes.
	 */
	protected final void registerUDF( String UDFName,
									UDFMethod UDF )
	{
		Variable UDFVar = varScope.bindVariable( UDF.getFunctionNameKey(),UDFName );

		if ( UDFVar.isDefined() && (!allowOverrides) )
		{
			// cfthread and cfdocumentitem functions may be redefined
			if( UDF.getName().startsWith("_cffunccfthread_") || UDF.getName().startsWith("_cffunccfdocumentitem_"))
				UDFVar.set(UDF);
			else
				throw new DynamicDuplicateFunctionDefinitionException(UDF.getName());
		}
		else
			UDFVar.set(UDF);
	}

	/**
	 * Loads a class named udfName through the caller's class loader, or the actual page's loader
	 * for dummy components, and invokes a new instance with no arguments. Load or instantiation
	 * failures give null rather than an error.
	 */
	public static Object _invokeElvisUDF(String udfName, CFPage caller) throws Throwable {
		Object udfMethod = null;
		try {
			CFPage classloaderParentPage = caller;
            if(classloaderParentPage instanceof CFDummyComponent) {
                classloaderParentPage = ((CFDummyComponent)classloaderParentPage).actualPage;

                // Walk nested dummy components while they are loaded by the bootstrap class loader,
                // so the UDF class is loaded through the actual page's class loader.
				while ((classloaderParentPage.getClass().getClassLoader() instanceof BootstrapClassLoader)
                        && (classloaderParentPage instanceof CFDummyComponent)) {
					classloaderParentPage = ((CFDummyComponent)classloaderParentPage).actualPage;
				}
			}
			Class udfMethodClass = classloaderParentPage.getClass().getClassLoader().loadClass(udfName);
			udfMethod = udfMethodClass.newInstance();
		}
		catch(ClassNotFoundException cnfe)
		{
			// ignored -- null is returned below
		}
		catch (InstantiationException ie) {
			// ignored -- null is returned below
		}
		catch(IllegalAccessException iae){
			// ignored -- null is returned below
		}
		if(udfMethod != null)
			return _invokeUDF(udfMethod, udfName, caller, new Object[]{});
		return null;
	}

	public static Object _invokeUDF(Object udfMethod, String udfName, CFPage caller, Map args) throws Throwable
	{
		return _invokeUDF(udfMethod, udfName, caller, args, false, false);
	}

	/**
	 * Only UDFMethod values can be called with named arguments; anything else raises
	 * UninvocableEntityException unless isSafePreHook turns the failure into null.
	 */
	public static Object _invokeUDF(Object udfMethod, String udfName, CFPage caller, Map args, boolean isSafePreHook, boolean isSafePostHook) throws Throwable
	{
		try
		{
			if( ( null == udfMethod) && isSafePostHook )
			{
				return null;
			}
			if(udfMethod instanceof UDFMethod){
				UDFMethod UDFRep = (UDFMethod)udfMethod;
				return UDFRep.invoke(null,udfName, caller, args);
			}
			throw new UninvocableEntityException(udfName);
		}
		catch(Throwable t)
		{
			if(!isSafePreHook){
				throw t;
			}
			return null;
		}
	}

	public static Object _invokeUDF(Object cfMethod, String udfNameAsCalled, CFPage caller, Object[] args) throws Throwable
	{
		return _invokeUDF(cfMethod, udfNameAsCalled, caller, args, false, false);
	}

	/**
	 * Positional form: UDFs are invoked as called by name, and built-in page methods are invoked
	 * with themselves as the first argument.
	 */
	public static Object _invokeUDF(Object cfMethod, String udfNameAsCalled, CFPage caller, Object[] args, boolean isSafePreHook, boolean isSafePostHook) throws Throwable
	{
		try
		{
			if( ( null == cfMethod) && isSafePostHook )
			{
				return null;
			}
			if(cfMethod instanceof UDFMethod){
				UDFMethod UDFRep = (UDFMethod)cfMethod;
				return UDFRep.invoke(null,udfNameAsCalled, caller, args);
			}
			if (cfMethod instanceof CFPageMethod) {
				CFPageMethod cfFunc = (CFPageMethod)cfMethod;
				return cfFunc.invoke(cfMethod, udfNameAsCalled, caller, args);
			}
			throw new UninvocableEntityException(udfNameAsCalled);
		}
		catch(Throwable t)
		{
			if(!isSafePreHook){
				throw t;
			}
			return null;
		}
	}


	public static class DynamicDuplicateFunctionDefinitionException extends ApplicationException
	{
		public String routineName;
		DynamicDuplicateFunctionDefinitionException(String name)
		{
			routineName = name;
		}
	}
	public static class UninvocableEntityException extends ApplicationException
	{
		public String symbolName;
		UninvocableEntityException(String name)
		{
			symbolName = name;
		}
	}

	public static class NoSuchTemplateException extends ApplicationException
	{
		public String missingFileName;
		public NoSuchTemplateException(String missingFileName)
		{
			this.missingFileName = missingFileName;
		}
	}

	public static Object GetMetadata(Object value)
	{
		return MetadataUtils.getMetaData(value);
	}

	public static Object GetMetadata(Object value, boolean extendedInfo)
	{
		return MetadataUtils.getMetaData(value, extendedInfo);
	}

	public Object GetComponentMetadata(String componentName) throws Throwable {
		// Component lookup uses this page's context and its import list.
		return MetadataUtils.getComponentMetadata(componentName, pageContext, importList);
	}

	/**
	 * The page class must be loaded by a TemplateClassLoader, since the path is read from that
	 * loader and not from the page context.
	 */
	public String getPagePath()	{
		TemplateClassLoader tcl = (TemplateClassLoader)this.getClass().getClassLoader();
		return tcl.getPagePath();
	}

	/**
	 * The base page declares no extends, implements or output setting; subclasses override these.
	 */
	protected String getExtends() {return null;}

	protected String getImplements() {return null;}

	protected String getOutput() {return null;}

	public void _whitespace(Writer out, String s) throws IOException { pageContext.emitWhitespace(out, s); }

	/**
	 * Runs a tag that has no body; true means doEndTag asked to skip the rest of the page.
	 */
	public static boolean _emptyTag(Tag tag) throws JspException
	{
		tag.doStartTag();
		return tag.doEndTag() == Tag.SKIP_PAGE;
	}

	/**
	 * Same as _emptyTag for TryCatchFinally tags: a throwable goes to doCatch, and the result is
	 * then false unless doCatch throws. doFinally runs in every case.
	 */
	public static boolean _emptyTcfTag(Tag tag) throws Throwable
	{
		TryCatchFinally tcf = (TryCatchFinally)tag;
		try {
			tag.doStartTag();
			return tag.doEndTag() == Tag.SKIP_PAGE;
		}
		catch(Throwable ex) {
			tcf.doCatch(ex);
			return false;
		}
		finally {
			tcf.doFinally();
		}
	}

	/**
	 * Display name for a tag's template. Imported tags get "cf" plus the name without a prefix,
	 * else "cf_" plus the name. Custom tag names get "cf_" unless they already start with "cfa_",
	 * so "header" becomes "cf_header". Module tags take their template's path and whether this
	 * page is top level.
	 */
	public String _templateName(Tag tag) {
		if (tag instanceof ImportedTag) {
			ImportedTag importedTag = (ImportedTag)tag;
			if (importedTag.getPrefix() == null) {
				return "cf"+importedTag.getName();
			} else {
				return "cf_" + importedTag.getName();
			}
		} else if (tag instanceof CustomTag) {
			String name = ((CustomTag)tag).getName();
			if (!name.startsWith("cfa_")) {
				name = "cf_" + name;
			}
			return name;
		} else if (tag instanceof ModuleTag)
		{
			CfJspPage template = ((ModuleTag)tag).getTemplate();
			return TemplateName.getTemplateName(template.getPagePath(), _isTopPage());
		}
		return null;
	}

	/**
	 * Counts '=' characters, so "a=1&b=2" gives 2.
	 */
	private static int getQueryParamCount(String urlstring)
	{
		int rc = 0;
		for (int i=0; i<urlstring.length(); i++)
		{
			if ('=' == urlstring.charAt(i))
				rc++;
		}
		return rc;
	}

	/**
	 * Instance form of {@link #urlSessionFormat(String, PageContext)} using this page's context.
	 */
	public final String URLSessionFormat(String url) {

		return urlSessionFormat(url, pageContext);
	}

	/**
	 * Encodes the URL for the response and appends the client or session URL token when needed.
	 */
	public static String urlSessionFormat(String url, PageContext pageContext) {
		// Returns url with the client or session token appended when the scope is new or its id
		// came from the URL. A J2EE session with an empty, "?" or "#" url gets ";jsessionid=" and
		// the id prepended instead of going through encodeURL. The client token takes precedence,
		// and at most one token is appended.
		StringBuilder result = new StringBuilder();
		url = url.trim();
	
		Object s = pageContext.findAttribute("session");
		String encodedURL = null;
		if ((url.equals("") || url.startsWith("?") || url.startsWith("#")) && s != null && s instanceof SessionScope) {

			SessionScope ss = (SessionScope)s;

			if (ss.IsJ2eeSession())
			{
				encodedURL = new StringBuilder(";jsessionid=").append(ss.getSessionId()).append(url).toString();
			}
		}

		if (encodedURL == null) // session is not j2ee or url is not ""
		{
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			encodedURL = response.encodeURL(url);
		}

		final String path;
		String query = "";
		String anchor;
		// recall that anchor is #Anchor and query is ?w=x&y=z
		int question = (path = encodedURL).indexOf("?");
		if (question >= 0){
			query = path.substring(question);
			encodedURL = encodedURL.substring(0, question);
		}
		int pound = query.indexOf("#");
		if (pound >=0) {
			anchor = query.substring(pound);
			query = query.substring(0, pound);
		}
		else {
			anchor = "";
			// Without a query the anchor is taken from the path, so the token still goes before
			// the anchor.
			if ((pound = encodedURL.indexOf("#")) >= 0) {
				anchor = encodedURL.substring(pound);
				encodedURL = encodedURL.substring(0, pound);
			}
		}
			
		Object c = pageContext.findAttribute("client");
		
		result.append(encodedURL);
		result.append(query);
		boolean ClientScopeKeyAppened = false;	/*	used for session-client check */
		if (c != null && c instanceof ClientScope)
		{
			ClientScope cs = (ClientScope)c;

			if (cs.isNew() || cs.isClientIdFromUrl())
			{
				// A query of just "?" already ends in a separator, so none is added. Otherwise '&'
				// follows an existing query and '?' starts a new one.
				if (query.length() != 1)
				{
					if (question > -1) 
						result.append('&');
					else 
							result.append('?');
				}
				result.append(cs.resolveName("urltoken"));
				ClientScopeKeyAppened = true;	/* do not append if session-client up */
			}
		}
		/* session token appended only when no client token was appended */
		if (!ClientScopeKeyAppened && s != null && s instanceof SessionScope)
		{
			SessionScope ss = (SessionScope)s;

			// J2EE sessions never get a token here; their id travels by jsessionid or by the
			// container's URL encoding.
			if (!ss.IsJ2eeSession())
			{
				if (ss.isNew() || ss.isIdFromURL())
				{
					if (query.length() != 1)
					{
						if (question > -1) 
							result.append('&');
						else 
							result.append('?');
					}
					result.append(ss.resolveName("urltoken"));
				}
			}
		}
		result.append(anchor);
		
		return result.toString();
	}

	/**
	 * A zero divisor raises DivideByZeroException instead of yielding Infinity or NaN.
	 */
	public static double _div(double dividend, double divisor){
		if(divisor == 0)
			throw new DivideByZeroException();
		return dividend / divisor;
	}
	/**
	 * Java integer division truncates toward zero, so -7 \ 2 gives -3; zero raises
	 * DivideByZeroException rather than ArithmeticException.
	 */
	public static int _idiv(int dividend, int divisor){
		if(divisor == 0)
			throw new DivideByZeroException();
		return dividend / divisor;
	}
	/**
	 * The remainder takes the dividend's sign, so -7 mod 2 gives -1.
	 */
	public static int _mod(int dividend, int divisor){
		if(divisor == 0)
			throw new DivideByZeroException();
		return dividend % divisor;
	}

	public static void checkRequestTimeout(String tagName)
	{
		if (RequestMonitor.isRequestTimedOut())
		{
			throw new RequestTimedOutException(tagName);
		}
	}

	/**
	 * Identity overloads that let generated code wrap an expression of any static type.
	 */
	public static long _echoExpr(long x) { return x; }
	public static double _echoExpr(double x) { return x; }
	public static boolean _echoExpr(boolean x) { return x; }
	public static Object _echoExpr(Object x) { return x;}

	/**
	 * The name is trimmed for the lookup, and names containing "[" are also tried as expressions,
	 * ignoring failures. A missing value with no default throws ParameterNotFoundException.
	 * Otherwise the default is stored and returned.
	 */
	public static Object _checkParam(String paramName, Object defaultValue, CFPage page)
	{
		Object value = page.pageContext.findAttribute(paramName.trim());

		if(value == null && paramName.indexOf("[") != -1){
			try {
				value = ExprClassLoader.evaluate(paramName, page);
			} catch (Exception ignore) {
				// Nothing to do
			}
		}

		if (value == null) {
			if (defaultValue == null)
				throw new ParameterNotFoundException(paramName);
			else {
				value = defaultValue;
				try {
					page.pageContext.setAttribute(paramName, value);
				}
				catch (Exception simpleSetFailed) {
					page.SetVariable(paramName, value); // names that are not simple are set through SetVariable
				}
			}
		}
		return value;
	}

	/**
	 * Only an undefined variable gets the default; other lookup errors propagate.
	 */
	public void checkSimpleParameter(Variable v, Object defaultValue) {
		try {
			_get(v);
		}
		catch (UndefinedVariableException noValue) {
				if (defaultValue == null)
					throw new ParameterNotFoundException(v.name);
				else
				v.set(defaultValue);
		}
	}


	/**
	 * Checks one key of a struct variable. Any failure, including the ParameterNotFoundException
	 * thrown inside the try or a value that is not a Map, falls back to the general _checkParam
	 * with the original expression, which throws again when the parameter is still missing.
	 */
	public void checkSimpleParameter(Variable v, String key, String originalExpr, Object defaultValue)
	{
		try
		{
			Map m = Cast._Map(_get(v));
			if (!m.containsKey(key)) {
				if (defaultValue == null)
					throw new ParameterNotFoundException(originalExpr);
				else
					m.put(key, defaultValue);
			}
		}
		catch (Exception ex)
		{
			_checkParam(originalExpr, defaultValue, (CFPage)this);
			return;
		}
	}

	public void  _setCurrentLineNo(int lineNo)
	{
		// invoke reads this line number from the caller's context when it pushes a profiling stack
		// frame.
		pageContext.setCurrentLineNo(lineNo);
	}


	public static class ParameterNotFoundException extends ExpressionException {
		public String paramName;
		ParameterNotFoundException(String paramName) {
			this.paramName = paramName;
		}
	}

	public static class ArrayBoundException extends ExpressionException
	{
		public int aIndex;					// e.g., the index "2" in a[2]
		public int aDimension = -1;			// 1-based (1=zeroeth, 2=first, etc)
		public String aName;

		ArrayBoundException(int aIndex)
		{
			this.aIndex    = aIndex;
		}

		void setVariableName(String name)
		{
			aName = name;
		}

		void setFailedDimension(int dim)
		{
			aDimension = dim;
		}

		/**
		 * Chooses one of four resource messages depending on whether a variable name and a failed
		 * dimension have been set.
		 */
		@Override
		public String getMessage()
		{
			if (aName != null)
			{
				if (aDimension != -1)
					return getString(this, "messageDimName", locale);
				else
					return getString(this, "messageName", locale);
			}

			if (aDimension != -1)
				return getString(this, "messageDim", locale);
			else
				return getString(this, "message", locale);
		}
	}

	public void _checkCFImport() {
		LicenseManager.checkCFImport();
	}

	public void setResolvedComponentPath(String name, Object[] arr) {
		if(resolvedComponents == null)
			resolvedComponents = new HashMap<String, Object[]>();
		resolvedComponents.put(name, arr);
	}

	public Object[] getResolvedComponentPath(String name) {
		return (resolvedComponents == null) ? null : resolvedComponents.get(name);
	}

	/**
	 * Loop continuation test: a positive step runs while i <= to, and a zero or negative step
	 * while i >= to. Example: step -1, to 1 continues at i = 3 and stops at i = 0.
	 */
	public static boolean _checkCondition(double step, double i, double to){
		return (step > 0 && i <= to) || (step <= 0 && i >= to) ;
	}

	/**
	 * Shallow clone whose UDF tag stack starts empty, so releasing the clone leaves the original's
	 * tags alone.
	 */
	public Object _clone() throws CloneNotSupportedException{
		CfJspPage cloned = (CfJspPage)super.clone();
		cloned.udfTags = null;
		return cloned;
	}

	public static BigDecimal _addBD(BigDecimal a, BigDecimal b){
		return a.add(b);
	}
	public static BigDecimal _subtractBD(BigDecimal a, BigDecimal b){
		return a.subtract(b);
	}
	public static BigDecimal _multiplyBD(BigDecimal a, BigDecimal b){
		return a.multiply(b);
	}
	public static BigDecimal _divideBD(BigDecimal a, BigDecimal b){
		// equals compares scale too, so only a zero with the same scale as new BigDecimal(0) is
		// caught here.
		if(b.equals(new BigDecimal(0)))
			throw new DivideByZeroException();
		BigDecimal result;
		try {
			// Rounding mode 7 is ROUND_UNNECESSARY at a's scale, so the exact quotient is kept
			// when it fits. Example: 10 / 5 gives 2, while 10 / 4 throws and is redone at 20
			// places, half-even: 2.50000000000000000000.
			result = a.divide(b, 7);
		} catch(ArithmeticException ex) {
			result  = a.divide(b, 20, BigDecimal.ROUND_HALF_EVEN);
		}
		return result;
	}
	public static BigDecimal _powBD(BigDecimal a, BigDecimal b){
		// The power is computed in double precision, so large or very precise operands lose
		// digits.
		return new BigDecimal(Math.pow(a.doubleValue(), b.doubleValue()));
	}
	public static BigDecimal _negateBD(BigDecimal a){
		return a.negate();
	}

	/**
	 * For a method-call result only a real null counts. Otherwise a Variable is null when
	 * undefined, and a String is taken as a variable name and looked up with the false flag. Any
	 * other non-null object is reported as null.
	 */
	public final boolean _isNull(Object o, boolean isMethodCall) {

		if(isMethodCall) {
			return o == null;
		}

		if(o == null)
			return true;
		else if (o instanceof Variable)
			return (!_isDefined((Variable)o));
		else if (o instanceof String) {
			String s = (String)o;
			Object value = pageContext.findAttribute(s, false);
			if(value == null)
				return true;
			return false;
		} else
			return true;
	}

	/**
	 * Base pages have no implicit methods; subclasses override both accessors.
	 */
	public void _setImplicitMethods(Map methods){ /* NO OP */ }
	public Map _getImplicitMethods(){ return null; } // Returns null

	/**
	 * Looks the method up by its Key in this page, then recursively in each parentPage, and
	 * returns null when no page in the chain has it.
	 */
	UDFMethod _getImplicitMethod(String methodName){

		Map implicitMethods = _getImplicitMethods();
		UDFMethod method = null;
		if(implicitMethods != null){
			method = (UDFMethod)implicitMethods.get(Key.getInstance(methodName));
		}
		if(method == null && parentPage != null){
			method = parentPage._getImplicitMethod(methodName);
		}
		return method;
	}


	/**
	 * A null struct is a no-op. A Map's entries are copied into the local scope and replace
	 * existing keys. Anything else raises LocalScopeAssignmentException with its class name.
	 */
	public void _mergeToLocal(Map localScope, Object struct) {
		if (struct == null)
			return;
		if (struct instanceof Map)
			localScope.putAll((Map)struct);
		else
			throw new LocalScopeAssignmentException(struct.getClass().getName());
	}

}
