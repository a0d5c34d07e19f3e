/*
 * Turns parsed CFML statement nodes into JVM bytecode through the instruction helpers inherited
 * from ExprAssembler (load, store, jmp, jsr, label, setTarget and others). assembleStatement
 * dispatches on the node id to one emitter per construct: tags, tag bodies, loops, switch, try,
 * script statements and literal text. block chains these emitters and returns the label of the
 * first instruction, so callers can branch to it. Forward jumps are emitted with a null target and
 * recorded in a StatementNode's break, continue, finally or case list, then patched once the
 * destination label exists. outVar, parentVar and valueVar, along with the whitespace flags, are
 * shared mutable state. They are swapped while a factored method is emitted and restored
 * afterwards. Static lookup tables are filled by switching emission into <clinit> for a moment.
 */
package coldfusion.compiler;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Closure;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.SwitchTable;
import coldfusion.runtime.TransientVariableHolder;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.VariableScope;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.QueryLoop;
import coldfusion.tagext.io.OutputTag;
import coldfusion.tagext.lang.ClientSettingsTag;
import coldfusion.tagext.lang.ClientTag;
import coldfusion.tagext.lang.CustomTag;
import coldfusion.tagext.lang.ImportedTag;
import coldfusion.tagext.lang.ModuleTag;
import coldfusion.tagext.net.MailTag;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.util.FastHashtable;

import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;

/**
 * Generate byte code for runtime statements (as opposed to all compile-time
 * metastatements which actually cause code to be executed during
 * 'compilation').
 */
public class StmtAssembler extends ExprAssembler implements JSCodeGenConstants {
	/**
	 * Class handles resolved once and reused as arguments to the reflective emit helpers (casts,
	 * locals, instanceof checks, exception handler types).
	 */
	static final Class PageContextClass = PageContext.class;
	static final Class NeoPageContextClass = NeoPageContext.class;
	static final Class WriterClass = Writer.class;
	static final Class JspWriterClass = JspWriter.class;
	static final Class TagClass = Tag.class;
	static final Class ModuleTagClass = ModuleTag.class;
	static final Class CustomTagClass = CustomTag.class;
	static final Class ImportedTagClass = ImportedTag.class;
	static final Class TryCatchFinallyClass = TryCatchFinally.class;
	static final Class BodyTagClass = BodyTag.class;
	static final Class IterationTagClass = IterationTag.class;
	static final Class VariableScopeClass = VariableScope.class;
	static final Class LocalScopeClass = LocalScope.class;
	static final Class UDFMethodClass = UDFMethod.class;
	static final Class ClosureClass = Closure.class;
	static final Class NeoExceptionClass = NeoException.class;
	static final Class ExceptionClass = Exception.class;
	static final Class AbortExceptionClass = AbortException.class;
	static final Class SetClass = Set.class;
	static final Class FastHashtableClass = FastHashtable.class;
	static final Class StringTokenizerClass = StringTokenizer.class;
	static final Class SwitchTableClass = SwitchTable.class;
	static final Class TransientVariableHolderClass = TransientVariableHolder.class;
	static final Class DateClass = java.util.Date.class;
	static final Class GenericTagClass = GenericTag.class;
	static final Class ListClass = List.class;
	static final Class IntegerClass = Integer.class;

	/**
	 * Locals holding the current output writer and the enclosing tag parent for the method being
	 * emitted. createFactoredMethod rebinds both to its own parameters and restores them when it
	 * finishes.
	 */
	Object outVar;
	Object parentVar;

	/**
	 * Reflected runtime methods resolved once when the class loads; each is handed to invoke or
	 * invokeVoid to emit a call. _whitespace is used for whitespace-only text and Writer.write for
	 * every other text run.
	 */
	private final static Method writeSpace = getInstanceMethod(CfJspPageClass, "_whitespace",
			new Class[] { WriterClass, StringClass });

	private static final Method write = getInstanceMethod(WriterClass, "write", new Class[] { StringClass });

	private static final Method keySet = getInstanceMethod(MapClass, "keySet", new Class[0]);

	private static final Method entrySet = getInstanceMethod(MapClass, "entrySet", new Class[0]);

	private static final Method getKey = getInstanceMethod(MapEntryClass, "getKey", new Class[0]);

	private static final Method iterator = getInstanceMethod(SetClass, "iterator", new Class[0]);

	private static final Method listIterator = getInstanceMethod(ListClass, "iterator", new Class[0]);

	private static final Method hasNext = getInstanceMethod(IteratorClass, "hasNext", new Class[0]);

	private static final Method getNext = getInstanceMethod(IteratorClass, "next", new Class[0]);

	private static final Method size = getInstanceMethod(ListClass, "size", new Class[0]);

	private static final Method getAt = getInstanceMethod(ListClass, "get", new Class[] { Integer.TYPE });

	/**
	 * Used by the CONDITION form of cfloop: the condition string is prepared once before the loop,
	 * and the prepared object is evaluated against the page on every test.
	 */
	private static final Method prepareCondition = getStaticMethod(CFPageClass, "prepareCondition",
			new Class[] { StringClass });

	private static final Method evaluateCondition = getInstanceMethod(CFPageClass, "evaluateCondition",
			new Class[] { Object.class });


	// coldfusion.runtime internal stuff
	private static final Method getRowVector = getInstanceMethod(QueryTableClass, "getRowVector", new Class[0]);
	/**
	 * Query helpers used by the for-in emitter: the row vector drives the iterator, column list
	 * and metadata turn each row into a struct, and relative/absolute move the query cursor (their
	 * boolean results are popped).
	 */
	private static final Method getColumnList = getInstanceMethod(QueryTableClass, "getColumnList", new Class[0]);
	private static final Method getQueryMetaData = getInstanceMethod(QueryTableClass, "getMetaData", new Class[0]);
	private static final Method incrementCurrentRowCountRelatively = getInstanceMethod(QueryTableClass, "relative",
			new Class[] { Integer.TYPE });
	private static final Method resetRowCountForQuery = getInstanceMethod(QueryTableClass, "absolute",
			new Class[] { Integer.TYPE });
	private static final Method queryRowDataToStruct = getStaticMethod(CfJspPageClass, "_queryRowDataToStruct",
			new Class[] { ObjectClass, StringArrayClass, ObjectClass });

	/**
	 * Emitted once per iteration at the end of the list, collection, range and condition loops,
	 * with the tag name "CFLOOP" as argument.
	 */
	private static final Method checkRequestTimeout = getStaticMethod(CfJspPageClass, "checkRequestTimeout",
			new Class[] { StringClass });

	/**
	 * cftry unwraps a caught Exception and then asks findThrowableTarget for the index of the
	 * first matching catch type; that int drives a tableswitch over the catch blocks.
	 */
	private static final Method unwrap = getStaticMethod(NeoExceptionClass, "unwrap", new Class[] { ThrowableClass });
	private static final Method findThrowableTarget = getStaticMethod(NeoExceptionClass, "findThrowableTarget",
			new Class[] { ThrowableClass, StringArrayClass });
	/**
	 * Maps the switched value to an integer case number through the static FastHashtable built for
	 * that cfswitch; the result feeds a tableswitch.
	 */
	private static final Method caseValue = getStaticMethod(CfJspPageClass, "__caseValue",
			new Class[] { FastHashtableClass, ObjectClass });
	/**
	 * Called with the tag class, the tag's slot and the parent tag; its Tag result is cast to the
	 * concrete tag class and stored in the tag's local.
	 */
	private static final Method initTag = getInstanceMethod(CfJspPageClass, "_initTag",
			new Class[] { ClassClass, Integer.TYPE, TagClass });

	private static final Method importedTagSetName = getInstanceMethod(ImportedTagClass, "setName",
			new Class[] { StringClass, StringClass, StringClass, Boolean.TYPE });
	private static final Method customTagSetName = getInstanceMethod(CustomTagClass, "setName",
			new Class[] { StringClass, StringClass });

	private static final Method setDeferattributeprocessing = getInstanceMethod(QueryLoop.class,
			"setDeferattributeprocessing", new Class[] { Boolean.TYPE });

	private static final Method processAttributes = getInstanceMethod(MailTag.class, "processAttributes",
			new Class[] {});

	private static final Method validateTagAttrConfiguration = getStaticMethod(CfJspPageClass,
			"_validateTagAttrConfiguration",
			new Class[] { StringClass, StringClass, StringClass, StringClass });

	/**
	 * Tells a GenericTag whether it was written with a matching end tag, so the runtime can tell
	 * <cfx/> style usage apart from body usage.
	 */
	private static final Method hasEndTag = getInstanceMethod(GenericTagClass, "hasEndTag", new Class[] { Boolean.TYPE });

	private static final Method setCalledName = getInstanceMethod(GenericTagClass, "setCalledName",
			new Class[] { StringClass });
	/**
	 * Used for tags without a body: the call's int result decides whether the page returns null
	 * immediately (non-zero) or goes on (zero).
	 */
	private static final Method emptyTag = getStaticMethod(CfJspPageClass, "_emptyTag", new Class[] { TagClass });
	
	private static final Method emptyTcfTag = getStaticMethod(CfJspPageClass, "_emptyTcfTag", new Class[] { TagClass });
	
	/**
	 * pushBody returns the writer for a body tag's content, which is stored into outVar; popBody
	 * returns the previous writer and is called from the finally subroutine so it runs even when
	 * the body throws.
	 */
	private static final Method pushBody = getInstanceMethod(CfJspPageClass, "_pushBody",
			new Class[] { BodyTagClass, Integer.TYPE, JspWriterClass });
	private static final Method popBody = getInstanceMethod(CfJspPageClass, "_popBody",
			new Class[] { Integer.TYPE, JspWriterClass });

	private static final Method setVariable = getInstanceMethod(CFPageClass, "SetVariable",
			new Class[] { StringClass, ObjectClass });
	/**
	 * Receives step, current index and TO value in that order and returns non-zero while the
	 * numeric range loop should keep going.
	 */
	private static final Method checkCondition = getStaticMethod(CfJspPageClass, "_checkCondition",
			new Class[] { Double.TYPE, Double.TYPE, Double.TYPE });

	private static final Method hasMoreTokens = getInstanceMethod(StringTokenizerClass, "hasMoreTokens", new Class[0]);
	private static final Method nextToken = getInstanceMethod(StringTokenizerClass, "nextToken", new Class[0]);
	/**
	 * SwitchTable builders emitted inside <clinit>; which one is used depends on whether the
	 * registered case constant is a Double, a Date or anything else.
	 */
	private static final Method addDoubleCase = getInstanceMethod(SwitchTableClass, "addDoubleCase",
			new Class[] { Double.TYPE, Integer.TYPE });
	private static final Method addStringCase = getInstanceMethod(SwitchTableClass, "addStringCase",
			new Class[] { StringClass, Integer.TYPE });

	private static final Method addDateCase = getInstanceMethod(SwitchTableClass, "addDateCase",
			new Class[] { java.util.Date.class, Integer.TYPE });

	/**
	 * bind stores the caught throwable under the cfcatch variable name, and unbind is emitted in
	 * the try's finally subroutine when the try has catch blocks.
	 */
	private static final Method tvhBind = getInstanceMethod(TransientVariableHolderClass, "bind",
			new Class[] { StringClass, ObjectClass });

	private static final Method tvhUnbind = getInstanceMethod(TransientVariableHolderClass, "unbind", new Class[0]);

	/**
	 * Converts the COLLECTION value of cfloop into a Map before entrySet is taken, so any non-map
	 * value fails here at runtime.
	 */
	private static final Method validatingMap = getStaticMethod(CfJspPageClass, "_validatingMap",
			new Class[] { ObjectClass });
	
	private static final Method escapeSingleQuotes = getStaticMethod(CfJspPageClass, "_escapeSingleQuotes",
			new Class[] { StringClass });

	/**
	 * Pass whole attribute values to a GenericTag: _setArguments for the attributecollection
	 * struct, and _setExplicitAttrInAttrColl to mirror an explicitly set attribute into that
	 * collection.
	 */
	private static final Method setArguments = getInstanceMethod(GenericTagClass, "_setArguments",
			new Class[] { StringClass, ObjectClass, Boolean.TYPE });

	private static final Method setExplicitAttrInAttrColl = getInstanceMethod(GenericTagClass,
			"_setExplicitAttrInAttrColl", new Class[] { StringClass, ObjectClass });

	/**
	 * Looked up with getDeclaredMethod; given an upper-cased name and an optional LocalScope, it
	 * returns a variable object that loop emitters cache in a local for fast index updates.
	 */
	private static final Method bindPageVariable = getDeclaredMethod(CfJspPageClass, "bindPageVariable",
			new Class[] { StringClass, LocalScopeClass });

	static final Method getOut = getInstanceMethod(PageContextClass, "getOut", new Class[0]);

	static final Method getMetaData = getInstanceMethod(UDFMethodClass, "getMetadata", new Class[0]);

	static final Method setPageEncoding = getInstanceMethod(NeoPageContextClass, "setPageEncoding",
			new Class[] { String.class });

	/**
	 * Get an evaluation method for a given expected type.
	 */
	private static Method attrValidator(Class type) {
		Method m = (Method) attrValidators.get(type);
		if (m == null)
			return (Method) attrValidators.get(ObjectClass);
		else
			return m;
	}

	/**
	 * Keyed by the expected attribute type (each primitive, Date, String and Object); filled by
	 * the static block below, which runs after this initializer because static initializers
	 * execute in textual order.
	 */
	private static final HashMap attrValidators = new HashMap(10);
	
	/**
	 * Produces the JavaScript for client tags and for text collected in client include or custom
	 * tag translation.
	 */
	protected JSAssembler jsAssembler = new JSAssembler();

	/**
	 * Upper bound on the length of each JavaScript chunk pushed as a string constant to setJSCode.
	 */
	private final int stringLimit = 65535;
	/**
	 * processedCFOutPutTag is set after a cfoutput body or writeoutput statement and cleared by
	 * the next non-text statement; processedCFOutPutTagEarlier survives that but is cleared once
	 * whitespace has been written.
	 */
	private boolean processedCFOutPutTag, processedCFOutPutTagEarlier;
	/**
	 * Nesting counter: incremented on entering the body of a listed tag or a writeoutput statement
	 * and decremented on leaving; while it is positive, whitespace text is always written.
	 */
	private int skipWhiteSpaceOptimization;

	static {
		attrValidators.put(Boolean.TYPE, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] {
				StringClass, StringClass, Boolean.TYPE, StringClass }));

		attrValidators.put(Double.TYPE, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] {
				StringClass, StringClass, Double.TYPE, StringClass }));

		attrValidators.put(Float.TYPE, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] {
				StringClass, StringClass, Float.TYPE, StringClass }));

		attrValidators.put(Long.TYPE, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] {
				StringClass, StringClass, Long.TYPE, StringClass }));

		attrValidators.put(Integer.TYPE, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] {
				StringClass, StringClass, Integer.TYPE, StringClass }));

		attrValidators.put(Short.TYPE, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] {
				StringClass, StringClass, Short.TYPE, StringClass }));

		attrValidators.put(Byte.TYPE, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] {
				StringClass, StringClass, Byte.TYPE, StringClass }));

		attrValidators.put(Character.TYPE, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] {
				StringClass, StringClass, Character.TYPE, StringClass }));

		attrValidators.put(DateClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] {
				StringClass, StringClass, DateClass, StringClass }));

		attrValidators.put(StringClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] {
				StringClass, StringClass, StringClass, StringClass }));

		attrValidators.put(ObjectClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] {
				StringClass, StringClass, ObjectClass, StringClass }));
	}
	
	/**
	 * Lower-case tag names whose bodies keep their whitespace; callers lower-case the tag name
	 * before checking membership.
	 */
	private static List<String> tagsToSkipWhiteSpaceOptimization;
	static{
		tagsToSkipWhiteSpaceOptimization = new ArrayList<String>();
        tagsToSkipWhiteSpaceOptimization.add("cfoutput");
        tagsToSkipWhiteSpaceOptimization.add("cfquery");
        tagsToSkipWhiteSpaceOptimization.add("cfmail");
        tagsToSkipWhiteSpaceOptimization.add("cfmailpart");
	}

	/**
	 * Create a statement block from a collection of statements.
	 */
	Object block(Node[] nodes) {
		if (nodes == null || nodes.length == 0)
			return label();

		Object label = assembleStatement(nodes[0]);
		for (int i = 1; i < nodes.length; i++)
			assembleStatement(nodes[i]);
		return label;
	}


	/**
	 * Emit the code for a single statement node.
	 */
	Object assembleStatement(Node node) {

		// Stays null only for text in client translation contexts, where no bytecode is emitted.
		Object label = null;
		
		// Any statement other than text ends the "just after cfoutput" state, so only text
		// directly following cfoutput output sees it.
		if( (processedCFOutPutTag) && !(node instanceof ASTpcdata) ) {
			processedCFOutPutTag = false;
		}
		
		// Counter is raised before the body or writeoutput is assembled and lowered in the
		// matching block after the switch; for a cfoutput inside a cfquery it reaches 2 and
		// returns to 0.
		if( node.id == 101 ){
			TagNode cftag = (TagNode)node.jjtGetParent();
			if( cftag != null && tagsToSkipWhiteSpaceOptimization.contains(cftag.getTagName().toLowerCase() ) ){
				skipWhiteSpaceOptimization++;
			}
		} else if (node.id == 3) {
			if (node.getStartToken() != null
					&& node.getStartToken().image != null && node.getStartToken().image.equalsIgnoreCase("writeoutput")) {
				skipWhiteSpaceOptimization++;
			}
		}
		switch (node.id) {
		// Normal pages write the text; inside a client include or client custom tag the text
		// becomes a JavaScript snippet stored on the translation context instead of bytecode.
		case 0: {
			if (!tc.getJSTranslationContext().isClientIncludeTag()
					&& !tc.getJSTranslationContext().isClientCustomTag()) {
				boolean emitWhiteSpace = true;
				label = pcdata((ASTpcdata) node, emitWhiteSpace);
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("var localdivstruct = globalDivStruct;");
				sb.append(jsAssembler.debugInfoGenerator.addNewLine()); // Debug Info
				sb.append("var __output_var = '';");
				sb.append(jsAssembler.debugInfoGenerator.addNewLine()); // Debug Info
				sb.append(jsAssembler.processPCData((ASTpcdata) node, true));
				sb.append(jsAssembler.debugInfoGenerator.addNewLine()); // Debug Info
				sb.append("__$cf.__flushScript(localdivstruct);");
				sb.append(jsAssembler.debugInfoGenerator.addNewLine()); // Debug Info
				tc.getJSTranslationContext().addIncludedFilePCData(sb.toString());
			}
			break;
		}
		case 1:
			label = cftag((TagNode) node);
			break;
		case 101:
			label = cftagbody((TagBodyNode) node);
			break;

		case 3: {
			ASTcfscriptStatement cfscript = (ASTcfscriptStatement) node;
			// Script statement types are routed to their emitters; an unknown type is a compiler
			// internal error.
			switch (cfscript.getStatementType()) {
			case 9:
				label = cfcontinue(cfscript);
				break;

			case 6:
				label = cfwhile(cfscript);
				break;
			case 7:
				label = cfdowhile(cfscript);
				break;
			case 5:
				label = cffor(cfscript);
				break;
			case 10:
				label = cfforin(cfscript);
				break;
			case 2:
				label = cfif(cfscript);
				break;
			// Child statements, if any, are emitted before the assignment, and the returned label
			// is the first of them so jumps land at the real start.
			case 3: {
				if (cfscript.children != null)
					label = block(cfscript.children);
				Object temp = assignStatement(cfscript.getExpression("LVAL"), cfscript.getNode("RVAL"));
				label = label == null ? temp : label;
				break;
			}
			case 4:
				label = cast(cfscript.getExpression("EXPR"),Void.TYPE);
				break;
			default:
				throw new CompilerInternalException(cfscript);
			}
			break;
		}

		case 11:
			label = cfloop((ASTcfloop) node);
			break;

		// A break whose nearest enclosing statement is a script block inside a loop targets the
		// statement enclosing that block, so it leaves the loop instead of the block.
		case 9:
			StatementNode cfbreak = (StatementNode) node;
			StatementNode enclosingStmt = cfbreak.getEnclosingStatement(); 
			if(enclosingStmt != null && enclosingStmt instanceof ASTcfscript && hasParentLoop(enclosingStmt) ) {
				enclosingStmt =  enclosingStmt.getEnclosingStatement();
			}
			
			label = cfbreak(enclosingStmt, cfbreak);
			break;

		case 10:
			label = cfcontinue((StatementNode) node);
			break;

		case 5:
			label = cfreturn((StatementNode) node);
			break;

		case 18:
			label = cfswitch((ASTcfswitch) node);
			break;

		case 19:
			label = cfcase((ASTcfcase) node);
			break;

		case 12:
			label = cftry((ASTcftry) node);
			break;

		case 15:
			label = cfrethrow((ASTcfrethrow) node);
			break;


		// An implicit array/struct declaration is emitted before the children; breaks and
		// continues recorded on the block both land on the label after its last child.
		case 4: {
			if (node instanceof ASTcfscriptStatement
					&& ((ASTcfscriptStatement) node).implicitArrayStructVarName != null) {
				label = declareImplicitVar(node, ((ASTcfscriptStatement) node).implicitArrayStructVarName);
			}
			if (label == null)
				label = block(node.children);
			else
				block(node.children);
			Object end = label();
			patchBreaks((StatementNode) node, end);
			patchContinues((StatementNode) node, end);
			break;
		}

		case 17:
			label = label();
			break;
		case 8:
			label = cfoutputExpr(node);
			break;
		case 100:
			label = factoredNode((FactoredNodeAggregation) node);
			break;
		default:
			throw new CompilerInternalException("unsupported statement: " + node.getClass());
		}

		// Line numbers are attached to the statement's first instruction, except for text, for
		// script statements opening with "{", and for non-positive lines.
		if (!(node instanceof ASTpcdata)) {
			boolean addLineNumber = true;
			if (node instanceof ASTcfscriptStatement) {
				Token startToken = node.getStartToken();
				if (startToken != null && startToken.image.equals("{")) {
					addLineNumber = false;
				}
			}

			if (addLineNumber) {
				int lineNum = node.getLine();
				if (lineNum > 0)
					addLineNumber(label, node.getLine());
			}
		}
		
		// Mirrors the counter increment above; leaving a cfoutput body or writeoutput also sets
		// both output flags so whitespace right after it is kept, while other tag bodies clear the
		// current flag.
		if(  node.id == 101 ){
			TagNode cftag = (TagNode)node.jjtGetParent();
			if( cftag != null && tagsToSkipWhiteSpaceOptimization.contains(cftag.getTagName().toLowerCase() ) ){
				if( cftag.getTagName().equalsIgnoreCase("cfoutput") ){
					processedCFOutPutTag = true;
					processedCFOutPutTagEarlier = true;
				}
				skipWhiteSpaceOptimization--;
			} else {
			   processedCFOutPutTag = false; 
			}
		} else if (node.id == 3){
			if(node.getStartToken() != null
			&& node.getStartToken().image != null && node.getStartToken().image.equalsIgnoreCase("writeoutput")) {
				processedCFOutPutTag = true;
				processedCFOutPutTagEarlier = true;
				skipWhiteSpaceOptimization--;
			}
		}
		
		return label;
	}

	/**
	 * Create a runtime assignment statement. (As opposed to a meta assignment
	 * which is done at compile-time.)
	 */
	Object assignStatement(ExprNode lval, Node rval) {
		// A function expression on the right is instantiated from its generated class named class
		// name + "$func" + code-gen name, so page P with code-gen name 3 uses P$func3; other
		// values go to the superclass, and an unsupported left side is a ParseException.
		if (rval instanceof ASTcffunction) {
			ASTcffunction rvalNode = (ASTcffunction) rval;
			switch (lval.id) {
			case 10000:
				return assignClosureToArray((ASTarrayReference)lval, rvalNode);
			case 10002:
				return assignClosureToVar((ASTsimpleVariableReference)lval, rvalNode);
			case 10003:
				return assignClosureToStruct((ASTstructureReference)lval, rvalNode);
			}
			throw new ParseException(lval.getStartToken());
		}
		return super.assignStatement(lval, rval);
	}

	/**
	 * Emits page.set(NAME, new funcClass()) with the variable name upper-cased, so "myFn" is
	 * stored under "MYFN".
	 */
	private Object assignClosureToVar(ExprNode lval, ASTcffunction rval) {
		String varName = ((ASTsimpleVariableReference) lval).getVariableName().toUpperCase();
		Object label = load(pageVar);
		aconst(varName);
		String funcClassName = tc.getClassName()+"$func"+rval.getCodeGenName();
		newinstance(funcClassName);
		invokespecial(funcClassName, "<init>");
		invokeVoid(set);
		return label;
	}

	private Object assignClosureToArray(ASTarrayReference array, ASTcffunction rval) {
		// A simple stem lets simpleref pick the string-keyed or variable-object setter; any other
		// stem is evaluated as an object and arraySetObject receives it together with the index
		// array and the new function instance.
		if (array.getStem() instanceof ASTsimpleVariableReference) {
			Object label = load(pageVar);
			Method m = simpleref((ASTsimpleVariableReference) array.getStem(), arraySetString, arraySetVar);
			newarray(ObjectClass, array.indices.toArray());
			String funcClassName = tc.getClassName()+"$func"+rval.getCodeGenName();
			newinstance(funcClassName);
			invokespecial(funcClassName, "<init>");
			invokeVoid(m);
			return label;
		}
		
		Object label = cast(array.getStem(), ObjectClass);
		newarray(ObjectClass, array.indices.toArray());
		String funcClassName = tc.getClassName()+"$func"+rval.getCodeGenName();
		newinstance(funcClassName);
		invokespecial(funcClassName, "<init>");
		invokeVoid(arraySetObject);
		return label;
	}

	public Object assignClosureToStruct(ASTstructureReference struct, ASTfunctionDefinition rval) {
		VariableReference stem = struct.getStem();
		// Same pattern as the array case: simple stems resolve through simpleref, while other
		// stems are cast to a Map and receive the key array and function instance through
		// structSetObject.
		if (stem instanceof ASTsimpleVariableReference) {
			Object label = load(pageVar);
			Method m = simpleref((ASTsimpleVariableReference) stem, structSetString, structSetVar);
			newarray(StringClass, struct.getStructureKeys());
			String funcClassName = tc.getClassName()+"$func"+rval.getCodeGenName();
			newinstance(funcClassName);
			invokespecial(funcClassName, "<init>");			
			invokeVoid(m);
			return label;
		}

		Object label = load(pageVar);
		cast(stem, MapClass);
		newarray(StringClass, struct.getStructureKeys());
		String funcClassName = tc.getClassName()+"$func"+rval.getCodeGenName();
		newinstance(funcClassName);
		invokespecial(funcClassName, "<init>");		
		invokeVoid(structSetObject);
		return label;
	}

	private Object cfoutputExpr(Node node) {
		// Stack begins with the writer so the final write call consumes it together with the
		// output value.
		Object label = load(outVar);
		ExprNode eval = (ExprNode) node.children[0];

		//A cffunction can have a cfoutput inside it.
		//In such cases we need to check encode string and do appropriate reverse compilation
		Boolean encode = null;
		// encode is only left null when the expression itself is an encodeFor call; otherwise it
		// becomes TRUE or FALSE, so the expression is assembled on both paths. When the enclosing
		// cfoutput supplies an encodefor value, EncodeFor is applied before the write.
		if (isEncodeForRuntimeCall(eval) || ((encode = encode(node, eval)) != null ) ) {
			assembleExpr(eval);
		}

		if (encode == Boolean.TRUE)
			invoke(encodeFor);

		invokeVoid(write);
		return label;
	}

	protected Boolean isEncodeForRuntimeCall(ExprNode eval) {
		// True when the first child is a built-in call whose lower-cased name starts with
		// "encodefor", for example encodeForHTML(x); anything else yields false.
		if (eval.children != null && eval.children.length > 0) {
			Node childNode = eval.children[0];
			if (childNode instanceof ASTruntimeCall) {
				ASTruntimeCall functionCall = (ASTruntimeCall) childNode;
				return functionCall.isBuiltin() && functionCall.getFunctionName().toLowerCase().startsWith(ENCODEFOR);
			}
		}
		return false;
	}

	private Boolean encode(Node node, ExprNode eval) {
		ASTcftag outputTag = getOutputTag(node);
		return outputTag != null ? encodeForAttribute(outputTag, ENCODEFOR, null) : false;
	}

	private static ASTcftag getOutputTag(Node node) {
		// Walks up through every ancestor and returns the nearest cftag whose tag class is exactly
		// OutputTag, or null when there is none.
		Node parent = node;

		while ((parent = parent.jjtGetParent()) != null) {
			if (parent instanceof ASTcftag) {
				ASTcftag tag = (ASTcftag) parent;

				if (tag.tagClass == OutputTag.class) {
					return tag;
				}
			}
		}

		return null;
	}

	private Boolean encodeForAttribute(ASTcftag outputTag, String attributeName, Object defaultValue) {
		// An explicit attribute wins; only when it is absent is the attributecollection struct
		// consulted. A TRUE result means code pushing the encoding value has been emitted, and
		// FALSE means nothing was emitted.
		ASTtagAttribute attribute = outputTag.getAttributeKeyNode(attributeName);

		if (attribute != null) {
			Node valueNode = attribute.getValueNode();
			if (valueNode instanceof ExprNode) {
				assembleExpr((ExprNode) valueNode);
				return true;
			}
		}else{
			//We should also check whether attributecollection has encodefor
			attribute = outputTag.getAttributeKeyNode("attributecollection");
			if(attribute != null){
				Node valueNode = attribute.getValueNode();
				if (valueNode instanceof ExprNode) {
					encodeFromAttributeCollection((ExprNode)valueNode, attributeName);
					return true;
				}
			}
		}

		return false;
	}
	private Object encodeFromAttributeCollection(ExprNode valueNode, String member) {
		// Emits collection.get(member) using the Map get handle, leaving the looked-up value on
		// the stack.
		assembleExpr(valueNode);

		aconst(member);
		return invoke(mapGet);
	}

	static final String ENCODEFOR = "encodefor";
	static final String CANONICALIZE = "canonicalize";
	

	/*
	 * (non-Javadoc)
	 *
	 * @see coldfusion.compiler.ExprAssembler#cast(coldfusion.compiler
	 * .ExprNode, java.lang.Class)
	 */
	Object cast(ExprNode node, Class to) {
		// After the base cast, a leaf variable reference flagged for quote escaping that is cast
		// to String gets _escapeSingleQuotes applied to it.
		Object label = super.cast(node, to);

		if (to == StringClass) {
			if (node instanceof VariableReference) {
				VariableReference ref = (VariableReference) node;
				if (ref.isLeafReference) {
					if (node.isEscapeSingleQuotes()) {
						invoke(escapeSingleQuotes);
					}
				}
			}
		}

		return label;
	}

	/**
	 * Cast the value on the stack and escape single quotes when the source
	 * is a leaf variable reference cast to a string.
	 */
	Object castObject(Object obj, Class from, Class to) {
		// Returns obj unchanged so callers can pass a label produced by load and keep it as the
		// statement's label.
		super.cast(from, to);
		if (obj instanceof ExprNode) {
			ExprNode node = (ExprNode) obj;
			if (to == StringClass) {
				if (node instanceof VariableReference) {
					VariableReference ref = (VariableReference) node;
					if (ref.isLeafReference) {
						if (node.isEscapeSingleQuotes()) {
							invoke(escapeSingleQuotes);
						}
					}
				}
			}
		}
		return obj;
	}


	/**
	 * Generate a reference to a factored block of code. This 'cuts and pastes'
	 * the generated code as a private method in the current class (frame).
	 */
	protected Object factoredNode(FactoredNodeAggregation factor) {
		// The call passes the page as receiver along with the tag parent and writer. The factored
		// method returns the page on normal completion; the branch on its result either skips to
		// after the call or falls into a null return through doReturn so enclosing finally code
		// still runs.
		Object method = createFactoredMethod(factor);
		// generate a call out to the factored method
		Object label = load(pageVar);
		load(tagParentVar(factor));
		load(outVar);

		invokespecial(method);
		Object factorIf = ifacmpne(null, null);

		// load a null value on the stack as the return value
		aconst(null);

		doReturn(factor);

		setTarget(factorIf, label());

		return label;
	}

	/**
	 * Cut (and paste) a code block as a private method. This is used by
	 * factoring to reduce code size and stack usage by transferring
	 * code blocks to methods.
	 */
	protected Object createFactoredMethod(FactoredNodeAggregation factor) {
		// Parameter names come from the factor's parent variable and "out", so findLocal can
		// rebind parentVar and outVar to them.
		String parentVarName = factor.getParentVar();
		Object method = startMethod(factor.callSite, new Class[] { TagClass, JspWriterClass }, new String[] {
				parentVarName, "out" }, ObjectClass, 2 /* private */);
		// setMethod redirects emission into the new private method (modifier 2) and returns the
		// previous method name, which is restored below.
		String oldMethod = setMethod(factor.callSite);

		// Saved so that, after the factored body, the caller's method keeps using its own locals;
		// without the restore later statements would refer to slots of the factored method.
		Object oldValueVar = valueVar;
		Object oldParentVar = parentVar;
		Object oldOutVar = outVar;
		valueVar = createLocal(ObjectClass, "value");
		parentVar = findLocal(parentVarName);
		outVar = findLocal("out");

		block(factor.children);

		load(pageVar);
		areturn(); // the page marks a normal completion of the factored block

		setMethod(oldMethod);
		valueVar = oldValueVar;
		parentVar = oldParentVar;
		outVar = oldOutVar;
		return method;
	}

	private Object cfreturn(StatementNode node) {	
		
		Node rvalNode = node.getNamedAttribute("RVAL");
		if(rvalNode instanceof ASTcffunction){
			ASTcffunction functionNode = (ASTcffunction) rvalNode;
			String funcClassName = tc.getClassName()+"$func"+functionNode.getCodeGenName();  
			Object label = newinstance(funcClassName);
			invokespecial(funcClassName, "<init>");
			doReturn(node);
			return label;
		}
		
		ExprNode rvalExpr = (ExprNode) node.getNamedAttribute("RVAL");
		Object label = assembleExpr(rvalExpr);
		doReturn(node);
		return label;
	}

	protected void doReturn(StatementNode origin) {
		// determine if we need to emit any finally code
		boolean hasFinally = false;
		boolean parentFinally = false;
		
		StatementNode target = origin;
		do {
			if (target.hasFinally && !parentFinally)
				hasFinally = true;

			if (parentFinally)
				parentFinally = false;

			if (target instanceof ASTcffinally)
				parentFinally = true;

			// break when we encounter a function boundary
			if ((target instanceof ASTfunctionDefinition || target instanceof ASTstart || target instanceof FactoredNodeAggregation)
					&& !origin.equals(target))
				break;

			target = (StatementNode) target.jjtGetParent();
		} while (target != null);

		// emit return
		if (hasFinally) {
			// The return value is parked in a temporary local because each finally subroutine is
			// called with jsr and must not disturb it; it is reloaded just before areturn.
			Object tempVar = createLocal(ObjectClass);
			store(tempVar);
			// finally code will be placed inline before the return,
			// has to be copied on each return in the function
			doFinally(target, origin);
			load(tempVar);
			areturn();
		} else {
			areturn(); // simple return - no finallys
		}
	}

	protected Object tagParentVar(Node node) {
		// Returns the local of the nearest ancestor tag that owns a tag variable inside the same
		// function. Reaching a factored aggregation, the function boundary or the root returns
		// parentVar, because those tag locals are not visible there.
		Node enclosingFunction = node.getFunctionDef();
		for (Node n = node.jjtGetParent();
			n != enclosingFunction && n != null;
			n = n.jjtGetParent()) {
			if (n instanceof TagNode && ((TagNode)n).getTagVar() != null) {
				return findLocal(((TagNode)n).getTagVar());
			}
			if (n instanceof FactoredNodeAggregation) {
				return parentVar;
			}

		}
		return parentVar;
	}

	/**
	 * Generate the code for a tag: initialize it, set its attributes and
	 * emit the doStartTag/body/doEndTag call sequence (plus the
	 * doCatch/doFinally handling for TryCatchFinally tags).
	 */
	private Object cftag(TagNode cftag) {
		boolean isAttrCollStructPresent = false;
		Class tagClass = cftag.tagClass;
		// The local is named after cftag.tagVar so cftagbody and nested tags can find it again
		// with findLocal.
		Object tagVar = createLocal(tagClass, cftag.tagVar);

		// start the tag
		Object initLabel = load(pageVar);
		aconst(tagClass);
		iconst(cftag.slot);
		load(tagParentVar(cftag));
		invoke(initTag);
		cast(initTag.getReturnType(), tagClass);
		store(tagVar);

		if (GenericTagClass.isAssignableFrom(tagClass)) {
			generateLineNo(cftag.getLine());
		}

		if(cftag instanceof ASTcftag && ((ASTcftag)cftag).getCalledName() != null) {
			load(tagVar);
			aconst(((ASTcftag)cftag).getCalledName());
			invokeVoid(setCalledName);
		}	

		
		// Tags with distributed attributes defer attribute processing; their setters are emitted
		// later in cftagbody, followed by processAttributes and the switch validation. Other tags
		// are validated now.
		Map distributedAttributes = cftag.distributeAttributes();
        if (distributedAttributes != null) {
			load(tagVar);
			zconst(true);
			invokeVoid(setDeferattributeprocessing);
		}else{
			emitSwitchAttrValidation(cftag);
		}

		isAttrCollStructPresent = isAttributeCollectionGeneric(cftag);
		// True when the tag class is ClientSettingsTag or one of its superclasses, in which case
		// the client settings are handed to JSAssembler at compile time.
		if (tagClass.isAssignableFrom(ClientSettingsTag.class)) {
			JSAssembler.handleClientSettings(cftag, tc);
		}

		// emit the attributes - this sorts through both attributes and
		// coldxxx stuff, then emits the code for the attribute calls.
		Vector coll = setAttributes(cftag, tagVar, isAttrCollStructPresent);
		// set attributeCollection attributes
		ExprNode valNode = (ExprNode) cftag.getAttrNode("attributecollection");
		// A generic attributecollection struct is passed whole through _setArguments; validation
		// is requested only for tags that are not distributed.
		if (valNode != null) {
			if (isAttrCollStructPresent) {
				setArguments(cftag, (ExprNode) valNode, "attributecollection", tagVar,
						!cftag.isDistributedTag());
			}
			
		}

		setAttributeCollection(cftag, coll, tagVar);

		// set if the tag has a matching end tag
		if (GenericTagClass.isAssignableFrom(tagClass)) {
			load(tagVar);
			// From script, a tag whose body content is not "empty" counts as having an end tag,
			// except cfcache and a cfmodule written without one; in markup the parser's end-tag or
			// empty-tag result decides.
			if (cftag.isCalledFromScript() && cftag.tagInfo.getBodyContent() != "empty") {
				if (cftag.getTagName().equalsIgnoreCase("cfcache")) {
					zconst(false);
				} else if (cftag.getTagName().equalsIgnoreCase("cfmodule") && !cftag.hasEndTag()) {
					// treat this as empty tag
					zconst(false);
				} else {
					zconst(true);
				}

			} else {
				zconst(cftag.hasEndTag() || cftag.isEmpty());
			}

			invokeVoid(hasEndTag);
		}

		boolean isTryCatchFinally = TryCatchFinallyClass.isAssignableFrom(tagClass);

		// Body path when the parser saw an end tag, or when the tag is empty while its body
		// content is not declared "empty"; every other tag uses the empty-tag call below.
		if ((cftag.tagInfo.getBodyContent() != "empty" && cftag.isEmpty()) || cftag.hasEndTag()) {
			// The parser detected an end tag for this instance of the tag.

			if (isTryCatchFinally) {
				cftag.hasFinally = true;
			}
			// Named "mode" + tagCount so cftagbody can find the doStartTag result it passes to
			// _pushBody and _popBody.
			Object modeVar = createLocal(Integer.TYPE, "mode" + cftag.tagCount);
			Object tryLabel = load(tagVar);
			invoke(getInstanceMethod(tagClass, "doStartTag", new Class[0]));
			
			// The doStartTag result is kept for the body emitter, and a zero result (SKIP_BODY)
			// jumps straight to doEndTag.
			dup();
			store(modeVar);
			Object startIf = ificmpeq(0, null /* SKIP_BODY */);

			// If it has not been skipped execute the body. CFFUNCTION tag is
			// somewhat special in the sense that its
			// children are processed manually

			if (FunctionGeneratorTag.class.isAssignableFrom(cftag.tagClass) && cftag.children != null) {
				
				// The first child is either the function definition or nested factored
				// aggregations wrapping it; the helper below descends to the definition.
				Node cftagChild = cftag.children[0];
				ASTfunctionDefinition func;
				if( cftagChild instanceof FactoredNodeAggregation ){
					//We are dealing with new translator, need to drill down little more
					func = getASTFunctionDefinitionNode((FactoredNodeAggregation)cftagChild);
				} else {
					func = (ASTfunctionDefinition) cftagChild;
				}
				String funcName = func.getNameToken().image;
				load(tagVar);
				aconst(funcName);
				invokeVoid(getInstanceMethod(tagClass, "setFunctionName", new Class[] { String.class }));
				// null out the children (they shouldn't be assembled,
				// they are handled exclusively by the tag).
				cftag.children = new Node[0];
			}

			// For client tags the body is translated to JavaScript instead of bytecode; dependent
			// CFC files and included JS files are registered on the tag before the code itself.
			if (tagClass.isAssignableFrom(ClientTag.class)) {

				String jsCode = jsAssembler.generateJS(cftag);

				ArrayList<String> dependentFiles = jsAssembler.getCFCFiles();

				for (int i = 0; i < dependentFiles.size(); i++) {
					load(tagVar);
					aconst(dependentFiles.get(i));
					invokeVoid(getInstanceMethod(tagClass, "addDependentFile", new Class[] { String.class }));
				}

				// CFINCLUDE generated JS files
				ArrayList<String> includeFiles = jsAssembler.getIncludeFiles();
				for (int i = 0; i < includeFiles.size(); i++) {
					load(tagVar);
					aconst(includeFiles.get(i));
					invokeVoid(getInstanceMethod(tagClass, "addIncludeFile", new Class[] { String.class }));
				}

				if (jsCode != null && jsCode.length() > 0) {

					// Split long code into several calls so that each
					// piece fits in a string constant
					while (jsCode.length() > stringLimit) {
						String jsCode1 = jsCode.substring(0, stringLimit);

						load(tagVar);
						aconst(jsCode1);
						invokeVoid(getInstanceMethod(tagClass, "setJSCode", new Class[] { String.class }));

						jsCode = jsCode.substring(stringLimit);
					}

					load(tagVar);
					aconst(jsCode);
					invokeVoid(getInstanceMethod(tagClass, "setJSCode", new Class[] { String.class }));
				}


			} else {
				block(cftag.children);
			}
			
			setTarget(startIf, label());

			// transfer to doEndTag
			load(tagVar);
            // A doEndTag result equal to SKIP_PAGE makes the page method return null through
            // doReturn, so any enclosing finally code runs first.
            invoke(getInstanceMethod(tagClass, "doEndTag", new Class[0]));
            // return when the tag asks to skip the rest of the page
            Object endIf = ificmpne(Tag.SKIP_PAGE, null);
            aconst(null);
            doReturn(cftag);
            setTarget(endIf, label());

            // For TryCatchFinally tags: the normal path calls the finally subroutine and jumps to
            // the end; a Throwable handler calls doCatch, the finally subroutine, then jumps to
            // the end; a second catch-all handler stores the throwable, calls the finally
            // subroutine and rethrows.
            if(isTryCatchFinally) {

        		cftag.addFinally(jsr(null));
                Object endLabel2 = jmp(null);
                cftag.addBreak(endLabel2);

                Object catchExVar = createLocal(ThrowableClass);
                Object catchExLbl = store(catchExVar);
                load(tagVar);
                load(catchExVar);
                invokeVoid(getInstanceMethod(tagClass, "doCatch", new Class[] { ThrowableClass }));

                cftag.addFinally(jsr(null));
                Object catchEnd = jmp(null);

                cftag.addBreak(catchEnd);

                Object finallyExVar = createLocal(ThrowableClass);
                Object finallyExVarbl = store(finallyExVar);
                Object finallyEnd = jsr(null);

                cftag.addFinally(finallyEnd);
                load(finallyExVar);
                athrow();

                // The finally subroutine saves its return address, calls doFinally and returns
                // with ret; every jsr recorded on the tag is then pointed at it.
                Object returnAddr = createLocal(ObjectClass);
                Object finallyLabel = store(returnAddr);
                load(tagVar);
                invokeVoid(getInstanceMethod(tagClass, "doFinally", new Class[0]));
                ret(returnAddr);

                patchFinally(cftag, finallyLabel);
                Object jmpLabel = label();
                patchBreaks(cftag, jmpLabel);

                // The doCatch handler covers the code from the tag load through the normal-path
                // jump, while the rethrow handler's range also covers the doCatch code, so an
                // exception thrown in doCatch still reaches doFinally.
                addExceptionHandlers(tryLabel, endLabel2, ThrowableClass, catchExLbl, jmpLabel);
                addExceptionHandlers(tryLabel, finallyEnd, ThrowableClass, finallyExVarbl,jmpLabel);
                
            }

			
		} else {
			
			// A client tag must have an end tag; on this path it has none, so compilation fails
			// with the start token.
			if (!cftag.hasEndTag() && tagClass.isAssignableFrom(ClientTag.class)) {
				// The parser did not detect an end tag for this
				// tag
				// Make sure this tag does not have an end tag.
				throw new UnmatchedStartTagException(cftag.getStartToken());
			}

			// This tag is empty.
			load(tagVar);
            // A non-zero result from the empty-tag helper returns null through doReturn; zero
            // continues after the tag.
            invoke(isTryCatchFinally? emptyTcfTag : emptyTag);
            Object emptyIf = ifeq(null);
            aconst(null);
            doReturn(cftag);
            setTarget(emptyIf, label());

            // patch breaks to the end of the tag
			patchBreaks(cftag, label());
		}

		return initLabel;
	}

	private ASTfunctionDefinition getASTFunctionDefinitionNode(FactoredNodeAggregation cftagChild) {
		
		// Follows first children through any depth of factored aggregations; the first
		// non-aggregation child is expected to be the function definition, as the cast requires.
		Node child = cftagChild.children[0];
		while( child instanceof FactoredNodeAggregation ) {
			child = child.children[0];
		}
		
		return (ASTfunctionDefinition)child;
	}

	private Object cftagbody(TagBodyNode tagbody) {
		Object label = label();
		// Relies on the tag local and mode local created by cftag, so a body is only assembled
		// from within its parent tag's emitter.
		TagNode cftag = (TagNode) tagbody.jjtGetParent();
		boolean isAttrCollStructPresent = isAttributeCollectionGeneric(cftag);

		Class tagClass = cftag.tagClass;
		boolean isBodyTag = BodyTagClass.isAssignableFrom(tagClass);
		boolean isIterationTag = isBodyTag | IterationTagClass.isAssignableFrom(tagClass);

		Object tagVar = findLocal(cftag.tagVar);
		Object modeVar = findLocal("mode" + cftag.tagCount);

		Map distributedAttributes = cftag.distributeAttributes();

		if (isBodyTag) {
			// hasFinally makes breaks and returns through the body call the popBody subroutine, so
			// the previous writer is always restored.
			tagbody.hasFinally = true;
			// store the current "out"
			load(pageVar);
			load(tagVar);
			load(modeVar);
			load(outVar);
			invoke(pushBody);
			store(outVar);
		}
		// doAfterBody loops back here, so distributed attribute setters and processAttributes
		// below run again on each iteration.
		Object bodyLabel = label();

		// distribute the attributes into properties on the tag
		// prior to setting the body.
		if (distributedAttributes != null) {
			emitDistributedAttributes(cftag, distributedAttributes, tagVar, isAttrCollStructPresent);
			//attributecollection is not handled as part of emitDistributedAttributes, so adding explicitly
			ExprNode valNode = (ExprNode) cftag.getAttrNode("attributecollection");
			if (valNode != null ) {
				if (isAttrCollStructPresent) {
					setArguments(cftag, (ExprNode) valNode, "attributecollection", tagVar, true);
				}
				
			}
			// force tag to process options
			load(tagVar);
			invokeVoid(processAttributes);
			emitSwitchAttrValidation(cftag);
		
		}

		if (cftag.hasEndTag()) {
			block(tagbody.children);
		}

		// doAfterBody is called after the body and control loops back while it does not return
		// SKIP_BODY (0); for cfloop tags, continues land on this call.
		if (isIterationTag) {
			// call doAfterBody() and loop while it does not return SKIP_BODY
			Object lbl = load(tagVar);
			invoke(getInstanceMethod(tagClass, "doAfterBody", new Class[0]));
			ificmpne(0 /* SKIP_BODY */, bodyLabel);
			if (cftag instanceof ASTcfloop) {
				patchContinues(cftag, lbl);
			}
		}

		// Same finally layout as in cftag: the normal end calls the subroutine and jumps out, a
		// catch-all handler runs it and rethrows, and the subroutine pops the body and restores
		// outVar.
		if (isBodyTag) {
			tagbody.addFinally(jsr(null));
			Object endLabel2 = jmp(null);
			tagbody.addBreak(endLabel2);

			Object finallyEx = createLocal(ThrowableClass);
			Object finallyExbl = store(finallyEx);
			Object finallyEnd = jsr(null);
			tagbody.addFinally(finallyEnd);
			
			load(finallyEx);
			athrow();
			
			Object retAddr = createLocal(ObjectClass);
			Object finallyStart = store(retAddr);
			load(pageVar);
			load(modeVar);
			load(outVar);

			invoke(popBody);
			store(outVar);
			ret(retAddr);

			patchFinally(tagbody, finallyStart);
			Object jmpLabel = label();
			patchBreaks(tagbody, jmpLabel);
			
			// The handler covers everything from the body label to the rethrow path's jsr,
			// including the pushBody result already stored.
			addExceptionHandlers(label, finallyEnd, ThrowableClass, finallyExbl, jmpLabel);
			
		} else
			patchBreaks(tagbody, label());

		return label;
	}

	private Vector setAttributes(TagNode cftag, Object tagVar, boolean isAttrCollStructPresent) {
		// Tags backed by a template get their name set first: imported tags also get the prefix
		// and whether the name is a built-in CF tag, while custom tags get only the name and
		// library URI.
		if (cftag.templateInfo != null) {
			TagLibraryInfo lib = cftag.templateInfo.getTagLibrary();
			if (cftag.tagClass == ImportedTagClass) {
				load(tagVar);
				aconst(cftag.templateInfo.getTagName());
				aconst(lib == null ? null : lib.getURI());
				aconst(cftag.getPrefix());
				aconst(CFMLTagLibrary.isCFTag(cftag.getTagName()) ? Boolean.TRUE : Boolean.FALSE);

				invokeVoid(importedTagSetName);
			} else {
				load(tagVar);
				aconst(cftag.templateInfo.getTagName());
				aconst(lib == null ? null : lib.getURI());

				invokeVoid(customTagSetName);
			}
		}
		Vector coll = null; // create on demand to avoid needlessly creating empty
		// Each attribute other than attributecollection is tried as a setter first when there is
		// no template; otherwise, or when no setter exists, it goes into the collection if the tag
		// supports attributecollection, and the original not-found error is rethrown if it does
		// not.
		Enumeration e = cftag.getAttrNames();
		while (e.hasMoreElements()) {
			String attrName = (String) e.nextElement();
			if (attrName.equalsIgnoreCase("attributecollection") || attrName.equalsIgnoreCase("attributecollection")) // skip attribute collection arg
				continue;
			ExprNode valNode = (ExprNode) cftag.getAttrNode(attrName, "true");        		
	       	TagAttributeNotFoundException notFoundEx = null; 
       	    boolean didSet = false;
       		
        	if (cftag.templateInfo == null ) {
                try { 
                    emitSetter(cftag, valNode, attrName, tagVar, isAttrCollStructPresent);
                    didSet = true;
                } catch (TagAttributeNotFoundException ex) {
                    notFoundEx = ex;
                }
            }

            if (!didSet) {
                String tagName = "cf" + (cftag.templateInfo == null ? null : cftag.templateInfo.getTagName());
                Object localAttributeValue = null;
                // For a built-in CF tag handled through ImportedTag, a non-constant value is
                // validated with the Object validator at runtime, and the stored local (not the
                // node) is added to the collection so it is not evaluated twice.
                if (CFMLTagLibrary.isCFTag(tagName)
                        && cftag.tagClass == ImportedTag.class
                        && !(valNode instanceof StaticFieldReference)) {
                	Method validator = attrValidator(Object.class);
                	
                	cast(valNode, validator.getParameterTypes()[2]);

                	localAttributeValue = createLocal(validator.getParameterTypes()[2]);
                	store(localAttributeValue);
                	
                	aconst(cftag.getTagName());
                	aconst(attrName);
                	load(localAttributeValue);
                    if( cftag instanceof ASTcftag){
                        aconst(((ASTcftag)cftag).getCalledName());
                    } else {
                        aconst(null);
                    }
                	invoke(validator);
                	pop(validator.getReturnType());
                }
                 
                // getAttributeInfo is called only to check that the tag declares
                // attributecollection; it throws TagAttributeNotFoundException when it does not.
                try {
                    cftag.getAttributeInfo(cftag.tagInfo, "attributecollection");
                    if (coll == null)
                        coll = new Vector();
                    coll.add(attrName);
                    // Custom tag values are wrapped in a _arrayAssign built-in call before being
                    // stored; the vector alternates name and value, as in ["color", node, "size",
                    // node].
                    if (cftag.tagClass == CustomTagClass) {
                    	ExprNode arrayAssign = ASTtoolkit.builtin(cftag, "_arrayAssign", new Node[] { valNode });
                        coll.add(arrayAssign);
                    } else {
                        if (localAttributeValue != null){
                            coll.add(localAttributeValue);
                        }
                        else{	
                            coll.add(valNode);
                        }
                    }
                } catch (TagAttributeNotFoundException ex) {
                    //
                    // No attrcoll attribute
                    // Throw the original exception
                    //
                    throw (notFoundEx != null )? notFoundEx : ex;
                }
            }
		}
		return coll;
	}

	/**
	 * @param cftag
	 * @param coll
	 * @param tagVar
	 */
	private void setAttributeCollection(TagNode cftag, Vector coll, Object tagVar) {
		// if there are arguments not set as attributes add them
		// to the attribute collection. The attribute collection arg has to be set at the
		// end because other attributes could either have initializers or already set the
		// attribute collection.
		ExprNode attributeCollection = (ExprNode) cftag.getAttrNode("attributecollection");
		// The name/value vector becomes an Object[] for a new AttributeCollection, merged with an
		// explicit attributecollection map when the tag has one; this comes last so earlier
		// setters cannot overwrite it.
		if (coll != null) {
			Method setAttributecollection = getInstanceMethod(cftag.tagClass, "setAttributecollection",
					new Class[] { MapClass });

			if (attributeCollection != null) {
				load(tagVar);
				newinstance(AttributeCollectionClass);
				newarray(ObjectClass, coll.toArray());
		
				cast(attributeCollection, MapClass);
				invokespecial(newAttributeCollectionMap);
				invokeVoid(setAttributecollection);
			} else {
				load(tagVar);
				newinstance(AttributeCollectionClass);
				newarray(ObjectClass, coll.toArray());
				invokespecial(newAttributeCollection);
				invokeVoid(setAttributecollection);
			}
		} else if (attributeCollection != null) {
			// Without leftover attributes, an explicit attributecollection is set directly only on
			// ModuleTag subclasses; a missing setter is ignored.
			try {
				if (cftag.tagClass != null && ModuleTag.class.isAssignableFrom(cftag.tagClass))
					emitSetter(cftag, attributeCollection, "attributecollection", tagVar, false);
			} catch (TagAttributeNotFoundException e) {/* ignore */
			}
		}
	}

	private void emitSwitchAttrValidation(TagNode cftag) {
		// Only for tags flagged for runtime validation: passes the tag name, the switch attribute
		// value as a string, the allowed configuration list and the called name.
		if (cftag.runtimeValidation) {
			aconst(cftag.getTagName());
			cast((ExprNode) cftag.getAttrNode(cftag.switchAttrName), StringClass);
			aconst(cftag.switchAttrList);
            if( cftag instanceof ASTcftag){
                aconst(((ASTcftag)cftag).getCalledName());
            } else {
                aconst(null);
            }
			invokeVoid(validateTagAttrConfiguration);
		}
	}
	
	private void patchFinally(StatementNode tryNode, Object finallyLabel) {
		//Set the jsr target to each finally
		if(tryNode.finallyLabels != null) {
			final Iterator it = tryNode.finallyLabels.iterator();
			while (it.hasNext()) {
				final Object jsrInstruction = it.next();
				setTarget(jsrInstruction, finallyLabel);
			}
		}	
	}	

	private Object emitSetter(TagNode cftag, ExprNode valNode, String attrName, Object tagVar,
			boolean isAttrCollStructPresent) {
		// getAttributeInfo throws TagAttributeNotFoundException for an unknown attribute, which
		// setAttributes catches to fall back to the attribute collection.
		TagAttributeInfo info = cftag.getAttributeInfo(cftag.tagInfo, attrName);
		Class attrType = cftag.getAttributeClass(cftag.tagInfo, attrName, cftag.tagClass);
		// Setter name is "set" + upper-cased first character of attrName + the rest of the
		// declared name, so attribute "datasource" maps to setDatasource taking the declared
		// attribute type.
		Method setMethod = getInstanceMethod(cftag.tagClass, "set"
				+ Character.toUpperCase(attrName.charAt(0)) + info.getName().substring(1), new Class[] { attrType });

        if (CFMLTagLibrary.isCFTag(cftag.getTagName()) && !(valNode instanceof StaticFieldReference)) {
            // A plain literal with a primitive target type is converted and validated at compile
            // time, so an invalid literal fails compilation and the checked constant is pushed; a
            // non-primitive literal is only cast.
            if (valNode instanceof ASTliteral && valNode.children == null) {
                String tagName = cftag.getTagName();
                String value = (String) ((ASTliteral) valNode).tokens.elementAt(0);
                Method validator = attrValidator(attrType);
                Object label = load(tagVar);
                Class<?> toClass = validator.getParameterTypes()[2];
                if (toClass.isPrimitive()) {
                    Object val = Cast._cast(value, toClass);
                    val = CfJspPage._validateTagAttrValue(tagName, attrName, val, null);
                    aconst(val);
                } else {
                    cast(valNode, toClass);
                }
                invokeVoid(setMethod);
                setExplicitAttrInAttrColl(valNode, attrName, tagVar, isAttrCollStructPresent);
                return label;
            } else {
                // Non-literal values on built-in CF tags are validated at runtime by the overload
                // for the attribute type, and the validator result is cast back to the setter's
                // parameter type.
                Method validator = attrValidator(attrType);
                Object label = load(tagVar);
                aconst(cftag.getTagName());
                aconst(attrName);
                cast(valNode, validator.getParameterTypes()[2]);
                if( cftag instanceof ASTcftag){
                    aconst(((ASTcftag)cftag).getCalledName());
                } else {
                    aconst(null);
                }
                invoke(validator);
                cast(validator.getReturnType(), attrType);
                invokeVoid(setMethod);
                setExplicitAttrInAttrColl(valNode, attrName, tagVar, isAttrCollStructPresent);
                return label;
            }
		} else {
			// Values for tags that are not built-in CF tags, and static field references, are cast
			// straight to the setter type with no validation.
			Object label =  load(tagVar);
			cast(valNode, attrType);
			invokeVoid(setMethod);
			setExplicitAttrInAttrColl(valNode, attrName, tagVar, isAttrCollStructPresent);
			return label;
		}
	}

	private void emitDistributedAttributes(TagNode cftag, Map distributedAttrs, Object tagVar,
			boolean isAttrCollStructPresent) throws ParseException {
		// Each distributed attribute is emitted as a normal setter; NoSuchElementException from
		// the iterator becomes a compiler internal error.
		Iterator attrNames = distributedAttrs.keySet().iterator();

		while (attrNames.hasNext()) {
			try {
				String attrName = attrNames.next().toString();
				ExprNode attrNode = (ExprNode) distributedAttrs.get(attrName);
				emitSetter(cftag, attrNode, attrName, tagVar, isAttrCollStructPresent);
			} catch (NoSuchElementException ex) {
				throw new CompilerInternalException(ex);
			}
		}
	}

	private Object cfrethrow(ASTcfrethrow cfrethrow) {
		// Rethrows the unwrapped throwable that cftry stored in the local named by the enclosing
		// try's throwable name.
		ASTcftry cftry = cfrethrow.getTryParent();
		Object exVar = findLocal(cftry.getThrowableName());

		Object l1 = load(exVar);
		athrow();
		return l1;
	}

	private Object cfbreak(StatementNode target, StatementNode origin) {
		// Calls pending finally code between origin and target, then emits a jump that the
		// target's patchBreaks later points at its end label.
		Object label = doFinally(target, origin);
		target.addBreak(jmp(null));
		return label;
	}

	private Object doFinally(StatementNode target, StatementNode origin) {
		// Walks from origin up to and including target, adding a jsr for every node with finally
		// code except the try that directly owns the cffinally being left; a target that is not an
		// ancestor is an IllegalStateException.
		Object label = label();
		boolean parentFinally = false;
		StatementNode node = origin;
		while (true) {

			if (node == null)
				throw new IllegalStateException("break target " + target + " is not a parent node of " + origin);

			// Do all finallys in the scope of the finally labels
			if(node.hasFinally && !parentFinally) 
				node.addFinally(jsr(null)); // jump to the finally

			if (parentFinally)
				parentFinally = false;

			if (node instanceof ASTcffinally)
				parentFinally = true;

			if (node == target)
				break;

			node = (StatementNode) node.jjtGetParent();
		}
		return label;
	}

	private Object doFinallyforContinue(StatementNode target, StatementNode origin) {
		// Same walk as doFinally but stops before the target loop, so the loop's own finally code
		// is not run by a continue.
		Object label = label();
		boolean parentFinally = false;
		StatementNode node = origin;
		while (true) {

			if (node == null)
				throw new IllegalStateException("break target " + target + " is not a parent node of " + origin);

			if( node == target )
				break;
			
			// Do all finallys in the scope of the finally labels
			if(node.hasFinally && !parentFinally) 
				node.addFinally(jsr(null)); // jump to the finally

			if (parentFinally)
				parentFinally = false;

			if (node instanceof ASTcffinally)
				parentFinally = true;

			node = (StatementNode) node.jjtGetParent();
		}
		return label;
	}

	private Object cfswitch(ASTcfswitch cfswitch) {
		// The FastHashtable lives in a private static final field filled in <clinit>; at runtime
		// caseValue turns the switched value into an int for the tableswitch.
		Object lookupTableField = createField(FastHashtableClass, cfswitch.lookupTableName, Modifier.STATIC
				| Modifier.PRIVATE | Modifier.FINAL);

		// load the lookup table (use the static setup environment inits).
		Object label = getstatic(lookupTableField);

		// load the switched expression
		cast(cfswitch.getSwitchexpression(), ObjectClass);

		// call the switch routine to determine the switch case (use the static
		// `created' hashtable).
		invoke(caseValue);

		// switch on the index.
		Object sw = tableswitch();

		// emit the code for cases.
		block(cfswitch.children);

		Object end = label();

		// patch all breaks to the end
		patchBreaks(cfswitch, end);

		// patch all the cases with the label pointers for the tableSwitch.
		patchCases(cfswitch, sw, end);

		initSwitchTable(cfswitch, lookupTableField);

		return label;
	}

	private void initSwitchTable(ASTcfswitch cfswitch, Object lookupTableField) {
		// Adds each registered constant with its case number: Doubles and other values directly,
		// and Dates rebuilt through their class's long constructor from getTime(). invoke keeps
		// each add call's result on the stack, and the last one is stored by putstatic.
		Map switchLookups = tc.getSwitchLookups();
		Hashtable table = (Hashtable) switchLookups.get(cfswitch.getLookupTableName());

		String oldMethod = setMethod("<clinit>");
		newinstance(SwitchTableClass);
		invokespecial(newSwitchTable);

		Enumeration eInits = table.keys();

		while (eInits.hasMoreElements()) {
			Object constValue = eInits.nextElement();
			Integer lookupValue = (Integer) table.get(constValue);
			if (constValue instanceof Double) {
				aconst(constValue);
				aconst(lookupValue);
				invoke(addDoubleCase);
			} else if (constValue instanceof java.util.Date) {
				newinstance(constValue.getClass());
				Constructor con = null;
				try {
					con = constValue.getClass().getConstructor(new Class[] { Long.TYPE });
				} catch (NoSuchMethodException e) {
					throw new CompilerInternalException(e);
				}
				aconst(new Long(((java.util.Date) constValue).getTime()));
				invokespecial(con);
				aconst(lookupValue);
				invoke(addDateCase);
			} else {
				aconst(constValue);
				aconst(lookupValue);
				invoke(addStringCase);
			}
		}

		putstatic(lookupTableField);
		setMethod(oldMethod);
	}

	private void patchCases(StatementNode cfswitch, Object sw, Object end) {
		if (cfswitch.caseLabels != null) {
			// caseLabels alternates label and case number, with null marking the default.
			// [L1,0,L2,null,L3,1] gives values [0,1], targets [L1,L3] and default L2, replacing
			// end.
			int nCases = cfswitch.caseLabels.size() / 2;
			int totalCases = nCases;

			// take out any labels that jump to the default switch case,
			// these will be caught by the tableswitch directly
			for (int i = 0; i < nCases; i++) {
				if (cfswitch.caseLabels.get(i * 2 + 1) == null) {
					end = cfswitch.caseLabels.get(i * 2);
					nCases--;
				}
			}

			int[] values = new int[nCases];
			Object[] targets = new Object[nCases];

			int j = 0;
			Object target;
			Integer value;
			for (int i = 0; i < totalCases; i++) {
				target = cfswitch.caseLabels.get(2 * i);
				value = (Integer) cfswitch.caseLabels.get(2 * i + 1);
				if (value != null) {
					values[j] = value.intValue();
					targets[j] = target;
					j++;
				}
			}
			setSwitchTargets(sw, values, targets, end);
		}
	}

	private Object cfcase(ASTcfcase cfcase) {
		ASTcfswitch cfswitch = cfcase.getSwitch();
		Object label = label();

		// make the table entry for the case values (normalized).
		if (!cfcase.isDefaultcase()) {

			String casePrototype = cfcase.getCasespec();

			ExprNode delimNode = cfcase.getAttrNode("DELIMITERS");
			// The DELIMITERS attribute must be a compile-time string; with the default "," a spec
			// of "a,b" registers two constants that share this case's label.
			String delimiter = (delimNode != null) ? EvaluateEngine._String(delimNode) : ",";
			Object caseSpec;
			if (cfcase.isCfcase && casePrototype.length() > 0) {
				// handle the "multiple values to one case" cases.
				StringTokenizer cases = new StringTokenizer(casePrototype, delimiter);
				while (cases.hasMoreElements()) {
					try {
						caseSpec = cfcase.normalizedConstant(cases.nextToken());
						Integer caseInt = tc.registerCase(cfswitch.getLookupTableName(), caseSpec, cfcase);
						cfswitch.addCaseLabel(label, caseInt);
					} catch (NoSuchElementException ex) {
						throw new CompilerInternalException(cases);
					}
				}
			} else {
				// Normalize the case value - evaluate it or ensure it's a
				// literal
				caseSpec = cfcase.normalizedConstant(casePrototype);
				Integer caseInt = tc.registerCase(cfswitch.getLookupTableName(), caseSpec, cfcase);
				cfswitch.addCaseLabel(label, caseInt);
			}
		} else {
			// A second default case in the same switch is rejected.
			if (cfswitch.emittedDefault)
				throw new ASTcfswitch.DuplicateDefaultCaseException();
			cfswitch.addCaseLabel(label, null);
			cfswitch.emittedDefault = true;
		}

		// Only cfcase nodes emit their body and an implicit break to the switch end, so execution
		// never falls through to the next case.
		if (cfcase.isCfcase) {
			// emit the code for this case.
			block(cfcase.children);

			// insert the break that causes non-fallthrough behavior.
			// at the end of every case.
			cfbreak(cfswitch, cfcase);
		}
		return label;
	}

	private Object cftry(ASTcftry cftry) {
		// A TransientVariableHolder built from the page context holds cfcatch variables and is
		// unbound in the finally subroutine.
		Object cfcatchVar = createLocal(TransientVariableHolderClass);
		Object label = newinstance(TransientVariableHolderClass);

		load(pageVar);
		getfield(pageContext);

		invokespecial(newTransientVariableHolder);
		store(cfcatchVar);

		cftry.hasFinally = true;

		Object tryStart = null;
		Object sw = null;
		Object tryCatchEnd = null;
		Object tryEndJmp = null;
		Object abortVarLbl = null;
		Object exVarLbl = null;
		// A script try with an empty body emits no body, leaving tryStart null, so no catch
		// dispatch is built and the catch-all handler is anchored at the jsr below.
		if (!cftry.isCFScript() || cftry.children[0].children != null) {
			tryStart = block(cftry.children);
		}
		
		// Normal completion of the body calls the finally subroutine and then jumps past the
		// handlers.
		Object emptytryStart = jsr(null);
		cftry.addFinally(emptytryStart);
		Object tryEnd = jmp(null);
		cftry.addBreak(tryEnd);
		
		if( tryStart != null && cftry.catchBlocks.size() != 0 ) {
			// An AbortException is rethrown at once; its handler is registered before the
			// Exception handler for the same range, so it is matched first and never reaches
			// cfcatch.
			Object abortVar = createLocal(AbortExceptionClass);
			abortVarLbl = store(abortVar);
			load(abortVar);
			athrow();
	
			Object exVar = createLocal(ExceptionClass);
			exVarLbl = store(exVar);
			
			load(exVar);
			invoke(unwrap);
	
			Object unwrappedVar = createLocal(ThrowableClass, cftry.getThrowableName());
			store(unwrappedVar);
	
			// Catch types are stored in a static String[]; findThrowableTarget returns the index
			// of the matching catch block for the tableswitch, and no match goes to the default,
			// which rethrows the original exception.
			Object catchTypesField = createStringTable(cftry.getCatchTypes());
			load(unwrappedVar);
			getstatic(catchTypesField);
			invoke(findThrowableTarget);
	
			sw = tableswitch();
			int count = cftry.catchBlocks.size();
	
			// Each catch block binds its variable name to the unwrapped throwable, runs its body,
			// then jumps to tryCatchEnd, which calls the finally subroutine.
			for (int i = 0; i < count; i++) {
				ASTcfcatch cfcatch = (ASTcfcatch) cftry.catchBlocks.elementAt(i);
				cftry.addCaseLabel(label(), new Integer(i)); // create label
				load(cfcatchVar);
				aconst(cfcatch.getVarname());
				load(unwrappedVar);
				invokeVoid(tvhBind);
				block(cfcatch.children);
				cfcatch.addBreak(jmp(null));
			}
	
			Object defaultCase = load(exVar);
			cftry.addCaseLabel(defaultCase, null);
			athrow();
	
			tryCatchEnd = jsr(null);
			cftry.addFinally(tryCatchEnd); // jump to finally
	
			// needed to generate a jump beyond finally code in case there in none
			tryEndJmp = jmp(null);
	
			// Go through catch / default ends and set them to try/catch finally
			for (int i = 0; i < count; i++) {
				ASTcfcatch cfcatch = (ASTcfcatch) cftry.catchBlocks.elementAt(i);
				patchBreaks(cfcatch, tryCatchEnd); // jmp to finally
			}
		}

		// When there is no catch dispatch, the label here stands in for tryCatchEnd as the default
		// target passed to patchCases.
		tryCatchEnd = (tryCatchEnd != null) ? tryCatchEnd : label();
		// Catch-all path: any Throwable from the body or catch blocks is stored, the finally
		// subroutine runs, and the throwable is rethrown.
		Object finallyEx = createLocal(ThrowableClass);
		Object finallyExLbl = store(finallyEx);

		Object finallyEnd = jsr(null);
		cftry.addFinally(finallyEnd);
		load(finallyEx);
		athrow();

		Object retAddrVar = createLocal(ObjectClass);
		Object finallyStart = store(retAddrVar);
		if( cftry.catchBlocks.size() != 0 ){
			load(cfcatchVar);
			invokeVoid(tvhUnbind);
		}

		if (cftry.finallyStmt != null) {
			block(cftry.finallyStmt.children);
		}
		ret(retAddrVar);

		// Set the finally target to all finally's in the TryNode
		patchFinally(cftry, finallyStart);

		// For breaks inside try block the label will be before the finally
		Object lbl = label();
		if (tryEndJmp != null)
			setTarget(tryEndJmp, lbl);

		// Go through breaks (break in try and catch) and set them to beyond finally
		patchBreaks(cftry, lbl);

	   // Exception handler ranges cover only the try body; the catch-all range reaches to
	   // finallyEnd so it also protects the catch blocks.
	   if( abortVarLbl != null)
			addExceptionHandlers(tryStart, tryEnd, AbortExceptionClass, abortVarLbl, lbl);
	   
	   if( exVarLbl != null)
			addExceptionHandlers(tryStart, tryEnd, ExceptionClass, exVarLbl, lbl);
		
		if (tryStart != null) {
	        addExceptionHandlers(tryStart, finallyEnd, ThrowableClass, finallyExLbl, lbl);
	    }
		else {
	        addExceptionHandlers(emptytryStart, finallyEnd, ThrowableClass, finallyExLbl, lbl);
   		}

	    if (sw != null) {
	    	patchCases(cftry, sw, tryCatchEnd);
	    }

		return label;
	}

	/**
	 * Create a static String[] field initialized with the given strings.
	 */
	private Object createStringTable(String[] strings) {
		Object field = createField(StringArrayClass, null, Modifier.STATIC | Modifier.PRIVATE | Modifier.FINAL);
		String oldMethod = setMethod("<clinit>");
		newarray(StringClass, strings);
		putstatic(field);
		setMethod(oldMethod);

		return field;
	}

	private Object cfloop(ASTcfloop cfloop) {
		// Forms are chosen in order of precedence: CONDITION, then FROM with TO, LIST, COLLECTION
		// and ARRAY; a loop with none of them is unsupported.
		ExprNode condition = cfloop.getAttrNode("CONDITION");
		ExprNode from = cfloop.getAttrNode("FROM");
		ExprNode list = cfloop.getAttrNode("LIST");
		ExprNode to = cfloop.getAttrNode("TO");
		ExprNode collection = cfloop.getAttrNode("COLLECTION");
		ExprNode array = cfloop.getAttrNode("ARRAY");

		if (condition != null)
			return cfloopCondition(condition, cfloop);
		else if (from != null && to != null)
			return cfloopRegular(cfloop, to, from);
		else if (list != null)
			return cfloopList(cfloop, list);
		else if (collection != null)
			return cfloopCollection(cfloop, collection);
		else if (array != null)
			return cfloopArray(array, cfloop);
		else
			throw new UnsupportedOperationException("unsupported statement: " + cfloop.getClass());
	}

	private Object cfloopArray(ExprNode array, ASTcfloop cfloop) {
		// The array is walked with a zero-based int index from 0 to size-1 in steps of 1; the loop
		// first jumps to the check, so an empty list runs no iteration.
		Object arrayVar = createLocal(ListClass);
		Object label = cast(array, ListClass);
		store(arrayVar);

		Object stepVar = createLocal(Integer.TYPE);
		iconst(1);
		store(stepVar);

		Object loopIndexVar = createLocal(Integer.TYPE);
		iconst(0);
		store(loopIndexVar);

		Object sizeVar = createLocal(Integer.TYPE);
		load(arrayVar);
		invoke(size);
		store(sizeVar);

		ExprNode index = cfloop.getAttrNode("INDEX");
		ExprNode item = cfloop.getAttrNode("ITEM");

		// ITEM receives the element and INDEX the 1-based position; with only INDEX, the index
		// receives the element. For ["a","b"] with both: item "a", index 1, then item "b", index
		// 2.
		boolean honorItem = false;
		if( item != null ) {
			honorItem = true;
		}else if( index == null ){
			throw new RequiredAttributeException(cfloop.tagName, "ITEM");
		}

		// create a loop variable object for increased performance
		Object itemVariable = null;
		Object indexVariable = null;
		if (index != null)
			indexVariable = createCFloopIndexVariable(index);
		if (item != null)
			itemVariable = createCFloopIndexVariable(item);

		Object loopStart = jmp(null);
		Object loopBody = load(arrayVar);
		load(loopIndexVar);
		invoke(getAt);
		store(valueVar);
		if( honorItem ){
			if (itemVariable != null) {
				load(itemVariable);
				load(valueVar);
				invokeVoid(setVar);
			} else
				dumpSetExpr(item);
			if( index != null ){
				if (indexVariable != null) {
					load(indexVariable);
					load(loopIndexVar);
					iconst(1); // loop index is zero-based, must add 1 before using
					add(Integer.TYPE);
					cast(Integer.TYPE,ObjectClass);
					invokeVoid(setVar);
				} else {
					// dumpSetExpr always assigns from valueVar, so the position is placed there
					// temporarily and the element restored afterwards.
					Object temp = createLocal(ObjectClass);
					load(valueVar);
					store(temp);
					load(loopIndexVar);
					iconst(1); // loop index is zero-based, must add 1 before using
					add(Integer.TYPE);
					cast(Integer.TYPE,ObjectClass);
					store(valueVar);
					dumpSetExpr(index);
					load(temp);
					store(valueVar);
				}
			}
		}else{
			if (indexVariable != null) {
				load(indexVariable);
				load(valueVar);
				invokeVoid(setVar);
			} else
				dumpSetExpr(index);
		}
		// The comparison after loading the element can jump past the body straight to the index
		// increment.
		load(valueVar);
		Object innerLoopCheck = ifacmpeq(null, null);
		block(cfloop.children);
		setTarget(innerLoopCheck, label());
		Object contRet = load(loopIndexVar);
		load(stepVar);
		add(Integer.TYPE);
		store(loopIndexVar);
		Object loopCheck = load(loopIndexVar);

		load(sizeVar);
		Object ificmplt = ificmplt(loopBody);
		int lineNum = cfloop.getLine();
		if (lineNum > 0)
			addLineNumber(ificmplt, lineNum);
		setTarget(loopStart, loopCheck);
		patchContinues(cfloop, contRet);
		patchBreaks(cfloop, label());
		return label;
	}

	private Object cfloopCollection(ASTcfloop cfloop, ExprNode collection) {
		// Iterates the map's entries and assigns each key to ITEM, which is required; the initial
		// jump to the hasNext check makes an empty map run no iteration.
		ExprNode item = cfloop.getRequiredAttrNode("ITEM");
		
		Object iteratorVar = createLocal(IteratorClass);
		Object label = cast(collection, ObjectClass);

		invoke(validatingMap);
		invoke(entrySet);
		invoke(iterator);

		store(iteratorVar);

		Object loopStart = jmp(null);
		Object loopBody = load(iteratorVar);
		invoke(getNext);
		cast(getNext.getReturnType(), MapEntryClass);
		invoke(getKey);
		store(valueVar);
		dumpSetExpr(item);
	
		block(cfloop.children);
		
		checkRequestTimeout("CFLOOP");

		Object loopIf = load(iteratorVar);
		invoke(hasNext);
		Object ifne = ifne(loopBody);
		int lineNum = cfloop.getLine();
		if (lineNum > 0)
			addLineNumber(ifne, lineNum);

		setTarget(loopStart, loopIf);
		patchContinues(cfloop, loopIf);
		patchBreaks(cfloop, label());
		return label;
	}

	private Object cfloopList(ASTcfloop cfloop, ExprNode list) {
		// StringTokenizer splits on any delimiter character and skips empty tokens, so "a,,b" with
		// "," yields "a" then "b" at positions 1 and 2.
		ExprNode delimiters = cfloop.getAttrNode("DELIMITERS", ",");
		ExprNode index = cfloop.getAttrNode("INDEX");
		ExprNode item = cfloop.getAttrNode("ITEM");

		Object listVar = createLocal(StringClass);
		Object label = cast(list, StringClass);
		store(listVar);

		Object delimsVar = createLocal(StringClass);
		cast(delimiters, StringClass);
		store(delimsVar);

		Object loopIndexVar = createLocal(Integer.TYPE);
		iconst(1);
		store(loopIndexVar);

		boolean honorItem = false;
		if( item != null ){
			honorItem = true;
		}else if( index == null ){
			throw new RequiredAttributeException(cfloop.tagName, "ITEM");
		}

		// create a loop variable object for increased performance
		Object itemVariable = null;
		Object indexVariable = null;
		if (index != null)
			indexVariable = createCFloopIndexVariable(index);
		if (item != null)
			itemVariable = createCFloopIndexVariable(item);

		Object tokenizerVar = createLocal(StringTokenizerClass);
		newinstance(StringTokenizerClass);
		load(listVar);
		load(delimsVar);
		invokespecial(newStringTokenizer);
		store(tokenizerVar);

		Object loopStart = jmp(null);
		Object loopBody = load(tokenizerVar);
		invoke(nextToken);
		store(valueVar);
		if( honorItem ){
			if (itemVariable != null) {
				load(itemVariable);
				load(valueVar);
				invokeVoid(setVar);
			} else
				dumpSetExpr(item);
			if( index != null ){
				if (indexVariable != null) {
					load(indexVariable);
					load(loopIndexVar);
					cast(Integer.TYPE,ObjectClass);
					invokeVoid(setVar);
				} else {
					Object temp = createLocal(ObjectClass);
					load(valueVar);
					store(temp);
					load(loopIndexVar);
					cast(Integer.TYPE,ObjectClass);
					store(valueVar);
					dumpSetExpr(index);
					load(temp);
					store(valueVar);
				}
			}
		}else{
			if (indexVariable != null) {
				load(indexVariable);
				load(valueVar);
				invokeVoid(setVar);
			} else
				dumpSetExpr(index);
		}
		block(cfloop.children);

		// The position counter is increased after the body and the timeout check, before
		// hasMoreTokens decides whether to loop.
		checkRequestTimeout("CFLOOP");

		load(loopIndexVar);
		iconst(1);
		add(Integer.TYPE);
		store(loopIndexVar);

		Object loopIf = load(tokenizerVar);
		invoke(hasMoreTokens);
		Object ifne = ifne(loopBody);
		int lineNum = cfloop.getLine();
		if (lineNum > 0)
			addLineNumber(ifne, lineNum);

		setTarget(loopStart, loopIf);
		patchContinues(cfloop, loopIf);
		patchBreaks(cfloop, label());
		return label;
	}

	private Object cfloopRegular(ASTcfloop cfloop, ExprNode to, ExprNode from) {
		// STEP, TO and FROM are each evaluated once, in that order, and validated unless they are
		// literals; INDEX is required.
		ExprNode step = cfloop.getAttrNode("STEP");
		ExprNode index = cfloop.getRequiredAttrNode("INDEX");

		Object stepVar = createLocal(Double.TYPE);
		Object label = validateCast(cfloop, "STEP", (ExprNode) step, Double.TYPE);
		store(stepVar);

		Object toVar = createLocal(Double.TYPE);
		
		validateCast(cfloop, "TO", (ExprNode) to, Double.TYPE);
		store(toVar);

		Object indexVar = createLocal(Double.TYPE);
		
		validateCast(cfloop, "FROM", (ExprNode) from, Double.TYPE);
		store(indexVar);

		// The index variable is set to FROM before the first check, so the body sees FROM on its
		// first run.
		load(indexVar);
		cast(Double.TYPE, ObjectClass);
		store(valueVar);
		Object indexVariable = createCFloopIndexVariable(index);

		if (indexVariable != null) {
			load(indexVariable);
			load(valueVar);
			invokeVoid(setVar);
		} else
			dumpSetExpr(index);

		Object loopStart = jmp(null);
		Object loopBody = block(cfloop.children);
		// Continues land here: index += step, with dup2 keeping the double for both the store and
		// the boxed copy written to the loop variable.
		Object contRet = load(indexVar);
		load(stepVar);
		dadd();
		dup2();
		store(indexVar);
		cast(Double.TYPE, ObjectClass);
		store(valueVar);

		if (indexVariable != null) {
			load(indexVariable);
			load(valueVar);
			invokeVoid(setVar);
		} else
			dumpSetExpr(index);

		checkRequestTimeout("CFLOOP");

		// With FROM 1, TO 3, STEP 1, the checked index values are 1, 2, 3, 4, and _checkCondition
		// decides on each whether the body runs again.
		Object loopCheck = load(stepVar);
		load(indexVar);
		load(toVar);
		invoke(checkCondition);
		Object ifne = ifne(loopBody);
		setTarget(loopStart, loopCheck);
		patchContinues(cfloop, contRet);
		patchBreaks(cfloop, label());

		int lineNumber = cfloop.getLine();
		if (lineNumber > 0) {
			addLineNumber(ifne, lineNumber);
		}

		return label;
	}

	private Object cfloopCondition(ExprNode condition, ASTcfloop cfloop) {
		// The condition string is prepared once; the loop jumps to the test first, so a condition
		// that is false at the start runs no iteration.
		Object loopCondVar = super.createLocal(ObjectClass);
		Object label = cast(condition, StringClass);
		invoke(prepareCondition);
		store(loopCondVar);

		Object jmpLabel = jmp(null);
		Object bodyLabel = block(cfloop.children);

		checkRequestTimeout("CFLOOP");

		Object testLabel = load(pageVar);
		load(loopCondVar);
		invoke(evaluateCondition);

		Object ifne = ifne(bodyLabel);
		int lineNum = cfloop.getLine();
		if (lineNum > 0)
			addLineNumber(ifne, lineNum);

		setTarget(jmpLabel, testLabel);
		patchContinues(cfloop, testLabel);
		patchBreaks(cfloop, label());
		return label;
	}

	/**
	 * If the loop index is a simple literal variable name, bind it to a
	 * local variable object for quick access and return that local;
	 * otherwise return null.
	 */
	private Object createCFloopIndexVariable(ExprNode index) {
		// Only a literal (id 28) without "." or "[" is bound; the name is upper-cased, so "i"
		// becomes "I", while "s.i" yields null and the caller falls back to dumpSetExpr.
		boolean isSimpleLiteral = false;
		String indexName = "";
		if (index.id == 28) {
			indexName = (String) ((ASTliteral) index).tokens.get(0);
			indexName = indexName.toUpperCase();
			isSimpleLiteral = indexName.indexOf(".") == -1 && indexName.indexOf('[') == -1;
		}
		Object indexVariable = null;
		if (isSimpleLiteral) {
			indexVariable = createLocal(VariableClass);
			load(pageVar);

			aconst(indexName);
			// A method with a "__localScope" local passes it to bindPageVariable; otherwise null
			// is passed.
			Object localScopeParam = findLocal("__localScope");
			if (localScopeParam != null) {
				load(localScopeParam);
			} else {
				aconst(null);
			}

			invoke(bindPageVariable);
			store(indexVariable);

		}
		return indexVariable;
	}

	private Object validateCast(TagNode cftag, String attrName, ExprNode expr, Class type) {
		// Literals are cast directly; other values go through the matching runtime validator,
		// whose result is cast back to the requested type.
		if (expr.id == 28)
			return cast(expr, type);
		Method validator = attrValidator(type);
		Object label = aconst(cftag.getTagName());
		aconst(attrName);
		cast(expr, validator.getParameterTypes()[2]);
        if( cftag instanceof ASTcftag){
            aconst(((ASTcftag)cftag).getCalledName());
        } else {
            aconst(null);
        }
		invoke(validator);
		cast(validator.getReturnType(), type);
		return label;
	}

	private void checkRequestTimeout(String tag) {
		aconst(tag);
		invokeVoid(checkRequestTimeout);
	}

	private Object dumpSetExpr(ExprNode target) {
		// Variable references are assigned through the inherited assignStatement; any other target
		// is evaluated as a name string and set with SetVariable(name, value).
		if (target instanceof VariableReference) {
			return assignStatement(target);
		} else {
			Object label = load(pageVar);
			cast(target, StringClass);
			load(valueVar);
			invokeVoid(setVariable);
			return label;
		}
	}

	private Object cfforin(ASTcfscriptStatement statement) {
		// Iterator, query and metadata locals start as null so the cleanup code after the loop can
		// test the query local on every path.
		Object label = label();
        Object iteratorVar = createLocal(IteratorClass);
        aconst(null);
        store(iteratorVar);

        Object queryVar = createLocal(QueryTableClass);
        aconst(null);
        store(queryVar);

        Object queryMetaVar = createLocal(QueryTableMetaDataClass);
        aconst(null);
        store(queryMetaVar);

        Object assembledExpr = createLocal(ObjectClass);
        castObject(super.assembleExpr(statement.getExpression("COLLECTION")),ObjectClass,ObjectClass);

        
        store(assembledExpr);

        // Type dispatch: String goes through ListToArray, Integer likewise after conversion to
        // String, a Java array through Cast._List, then List, then QueryTable; any other value is
        // cast to Map and its keys are iterated.
        load(assembledExpr);
        instanceOf(StringClass);

        Object listComp = ifeq(null);
        
        load(assembledExpr);
        super.cast(ObjectClass, StringClass);
        invoke(listToArray);
        invoke(listIterator);
        store(iteratorVar);
        
        Object listCond = jmp(null);
        
        Object objIntStart = load(assembledExpr);
        instanceOf(IntegerClass);

        Object intComp = ifeq(null);

        load(assembledExpr);
        super.cast(ObjectClass, StringClass);
        invoke(listToArray);
        invoke(listIterator);
        store(iteratorVar);
        
        jmp(listCond);
        
        Object objArrStart = load(assembledExpr);
        Object objNotNull = ifnull(null);

        load(assembledExpr);
        invoke(getClass);
        invoke(isArray);
        Object objComp = ifeq(null);

        load(assembledExpr);
        invoke(objectAsList);
        invoke(listIterator);
        store(iteratorVar);

        jmp(listCond);
        
        Object arrStart = load(assembledExpr);
        instanceOf(ListClass);

        Object comp = ifeq(null);
        
        castObject(load(assembledExpr), ObjectClass, ListClass);
        invoke(listIterator);
        store(iteratorVar);
  
        jmp(listCond);
        
        Object label_query = load(assembledExpr);
        instanceOf(QueryTableClass);

        Object comp_query = ifeq(null);

        // A query iterates its row vector; metadata is kept for converting rows, and the cursor is
        // reset with absolute(0) before the loop.
        load(assembledExpr);
        super.cast(ObjectClass, QueryTableClass);
        store(queryVar);

        load(queryVar);
        invoke(getQueryMetaData);
        store(queryMetaVar);

        load(queryVar);
        invoke(getRowVector);
        invoke(listIterator);
        store(iteratorVar);

        load(queryVar);
        aconst(0);
        invoke(resetRowCountForQuery);
        pop(Boolean.TYPE);

        jmp(listCond);
        
        Object label2 = castObject(load(assembledExpr), ObjectClass, Map.class);
        invoke(keySet);
        invoke(iterator);
        store(iteratorVar);
        
        // All dispatch branches join here; each failed type test is pointed at the next test in
        // the chain.
        setTarget(listCond, label());
        setTarget(listComp, objIntStart);
        setTarget(intComp, objArrStart);
        setTarget(objNotNull,arrStart);
        setTarget(objComp, arrStart);
        setTarget(comp, label_query);
        setTarget(comp_query, label2);
        
        Object toLoopCheck = jmp(null);
        // Per iteration the next element goes into valueVar; the branch after loading it can jump
        // past the body straight to the hasNext check.
        Object loopBody = load(iteratorVar);
        invoke(getNext);
      
        store(valueVar);

        load(valueVar);
        Object innerLoopCheck = ifacmpeq(null, null);

        // Query rows are converted to structs using the column list and metadata, and the query
        // cursor is advanced by one so row-based functions see the current row; other values jump
        // straight to the iterator assignment.
        load(valueVar);
        instanceOf(RowClass);
     
        Object comp_query1 = ifeq(null);
   
        load(valueVar);
        load(queryVar);
        invoke(getColumnList);
        load(queryMetaVar);
        invoke(queryRowDataToStruct);
        store(valueVar);

        load(queryVar);
        aconst(1);
        invoke(incrementCurrentRowCountRelatively);
        pop(Boolean.TYPE);

        Node itrNode = statement.getNode("ITERATOR");
        if (itrNode instanceof ASTvariableDefinition)
            itrNode = ((ASTvariableDefinition) itrNode).children[0];

		Object labelSet = assignStatement((ExprNode)itrNode);
		block(statement.children);

		setTarget(innerLoopCheck, label());
        Object loopCheck = load(iteratorVar);
        invoke(hasNext);
        
		ifne(loopBody);

        setTarget(comp_query1, labelSet);
		
        setTarget(toLoopCheck, loopCheck);
        // Continues go to the hasNext check, and breaks to the instruction after the loop, which
        // falls into the query reset.
        patchContinues(statement, loopCheck);
        
        patchBreaks(statement, label());
        
        // The jump is registered as finally code so patchFinally points it at the reset block;
        // when the query local is still null the reset is skipped.
        statement.addFinally(jmp(null));
        
        Object finallyLabel = label();
		load(queryVar);
		Object resetQueryLabel = ifacmpeq(null, null);

		load(queryVar);
    	aconst(0);
    	invoke(resetRowCountForQuery);
        pop(Boolean.TYPE);

        setTarget(resetQueryLabel, label());

        patchFinally(statement, finallyLabel);
        
		return label;
	}

	private Object cffor(ASTcfscriptStatement statement) {
		// Laid out as init, jump to test, body, step, test; continues go to the step and breaks to
		// just after the test.
		StatementNode init = statement.getStatement("INIT");
		ExprNode test = statement.getExpression("TEST");
		StatementNode fin = statement.getStatement("FINAL");

		// assemble cffor into an equivalent while loop.
		// init
		Object label = (init != null) ? assembleStatement(init) : label();

		// jump to the test
		Object toTest = jmp(null);

		// emit the loop body
		Object bodyStart = block(statement.children);

		// emit the final,
		// if any
		Object stepLabel = (fin != null) ? assembleStatement(fin) : label();

		// check the test
		// handle the many form of the "true" test.
		Object testLabel = loopTest(test, bodyStart);

		// The initial jump makes the test run before the first body, so a false test never runs
		// the body.
		setTarget(toTest, testLabel);

		// transfer the continue points to the final (just before the test).
		patchContinues(statement, stepLabel);

		// transfer the break points to the word *just beyond* of the test
		// statement
		patchBreaks(statement, label());

		return label;
	}

	/**
	 * Given the result of a logical test or a <code>null</code>, generate a
	 * conditional jump or a regular jump, respectively.
	 * 
	 * @param test The expression to emit to check for the logical state of the
	 *            test. It should dump a boolean expression, which could either
	 *            be an actual boolean value or a comparison. The test may be
	 *            <code>null</code> if the test is an "always true" test.
	 * @param target The label of where to jump in the event that the test
	 *            passes.
	 * @return The label of the start of the test.
	 */
	private Object loopTest(ExprNode test, Object target) {

		Object label;
		if (test != null) {
			// When both operands are primitive, the comparison is done on doubles and jumps when
			// true; for ordinary numbers id 218 jumps when lhs < rhs and 222 when they are equal.
			// Object operands fall through to the boolean cast below.
			switch (test.id) {
				case 218:
				case 219:
				case 220:
				case 221:
				case 222:
				case 223:
					// === Do Double Comparison ===
					ExprNode lhs = test.subexpr(0);
					ExprNode rhs = test.subexpr(1);
					if (lhs.getType().isPrimitive() && rhs.getType().isPrimitive()) {
						label = cast(lhs, Double.TYPE);
						cast(rhs, Double.TYPE);
						switch (test.id) {
							case 218 :
								dcmpl();
								iflt(target);
								break;
							case 219 :
								dcmpl();
								ifle(target);
								break;
							case 220 :
								dcmpg();
								ifgt(target);
								break;
							case 221 :
								dcmpg();
								ifge(target);
								break;
							case 222 :
								dcmpl();
								ifeq(target);
								break;
							case 223 :
								dcmpl();
								ifne(target);
								break;
						}
						return label;
					}
			}
			label = cast(test, Boolean.TYPE);
			ifne(target);
		} else {
			// A missing test (as in for(;;)) becomes an unconditional jump back to the body.
			label = jmp(target);
		}
		return label;
	}

	// assumes that if there are separate body and test blocks, the body
	// is emitted after.
	private Object cfwhile(ASTcfscriptStatement statement) {
		// transfer to test
		Object label = jmp(null);
		// emit body
		Object bodyLabel = block(statement.children);
		// emit test
		Object testLabel = loopTest(statement.getExpression("TEST"), bodyLabel);
		// connect test jump
		setTarget(label, testLabel);
		// remap breaks
		patchContinues(statement, testLabel);
		patchBreaks(statement, label());
		return label;
	}

	private Object cfdowhile(ASTcfscriptStatement statement) {
		// emit body
		Object label = block(statement.children);
		// emit test
		Object testLabel = loopTest(statement.getExpression("TEST"), label);
		// remap breaks
		patchContinues(statement, testLabel);
		patchBreaks(statement, label());
		return label;
	}

	private Object cfif(ASTcfscriptStatement statement) {
		Object skipLabel = null;
		/*
		 * emit the test (as a conditional jump).
		 */
		Object label;
		ExprNode predicate = statement.getExpression("PREDICATE");
		// Primitive comparisons branch on the inverse to skip the true block; for id 218, ifge
		// skips it when lhs >= rhs. Non-primitive operands fall through into default, where a
		// boolean false skips it.
		switch (predicate.id) {
		case 218:
		case 219:
		case 220:
		case 221:
		case 222:
		case 223:
			// === Do Double Comparison ===
			ExprNode lhs = predicate.subexpr(0);
			ExprNode rhs = predicate.subexpr(1);
			if (lhs.getType().isPrimitive() && rhs.getType().isPrimitive()) {
					label = cast(lhs, Double.TYPE);
					cast(rhs, Double.TYPE);
					switch (predicate.id) {
						case 218 :
							dcmpl();
							skipLabel = ifge(null);
							break;
						case 219 :
							dcmpl();
							skipLabel = ifgt(null);
							break;
						case 220 :
							dcmpg();
							skipLabel = ifle(null);
							break;
						case 221 :
							dcmpg();
							skipLabel = iflt(null);
							break;
						case 222 :
							dcmpl();
							skipLabel = ifne(null);
							break;
						case 223 :
							dcmpl();
							skipLabel = ifeq(null);
							break;
					}
				break;
			}
		default :
			label = cast(predicate, Boolean.TYPE);
			skipLabel = ifeq(null);
		}

		// emit the true case
		block(statement.children);

		StatementNode s = statement.getStatement("ELSE");
		// With an else, the true block ends by jumping over it, and the skip branch is pointed at
		// the else's first instruction.
		if (s != null) {
			// transfer beyond the if re-target the start for the else stuff
			Object endJump = jmp(null);

			// emit the else stuff
			Object elseLabel = assembleStatement(s);
			setTarget(skipLabel, elseLabel);
			setTarget(endJump, label());
		} else {
			setTarget(skipLabel, label());
		}
		return label;
	}

	private Object cfcontinue(StatementNode cfcontinue) {
		// get the loop from continue statement
		StatementNode loop = cfcontinue.getEnclosingStatement();
		if(loop != null && loop instanceof ASTcfscript && hasParentLoop(loop) ) {
			loop =  loop.getEnclosingStatement();
		}
		// do pending finally code
		Object label = doFinallyforContinue(loop, cfcontinue);
		// remit a continue to the loop
		loop.addContinueLabel(jmp(null));
		return label;
	}
	
	private boolean hasParentLoop(StatementNode origin) {
		// True when the node or any enclosing statement is a cfloop or a script while, do-while,
		// for or for-in (types 6, 7, 5 and 10); an exception from getEnclosingStatement counts as
		// no loop.
		StatementNode node = origin;
		while( node != null ) {
			if (node instanceof ASTcfloop) {
				return true;
			}
			
			if (node instanceof ASTcfscriptStatement) {				
				switch (((ASTcfscriptStatement) node).getStatementType()) {
					case 6: 
					case 7: 
					case 5: 
					case 10:
						return true;
				}		
			}
			try{
				node = node.getEnclosingStatement();
			}
			catch(Exception ex){
				return false;
			}
		}

		return false;
	}
		
	protected void patchBreaks(StatementNode statement, Object breakTarget) {
		// Null lists are treated as empty, so statements that never recorded a break are fine.
		int count = statement.breakLabels == null ? 0 : statement.breakLabels.size();
		for (int i = 0; i < count; i++)
			setTarget(statement.breakLabels.get(i), breakTarget);
	}

	protected void patchContinues(StatementNode statement, Object continueTarget) {
		int count = statement.continueLabels == null ? 0 : statement.continueLabels.size();
		for (int i = 0; i < count; i++)
			setTarget(statement.continueLabels.get(i), continueTarget);
	}

	private Object pcdata(ASTpcdata pcdata, boolean emitWhitespace) {
		// A null buffer emits nothing but still returns a label; overflow chunks are written
		// before the buffer, and the first emitted label is returned.
		if (pcdata.buffer == null)
			return label();

		Object label = null;
		int count = pcdata.overflowData == null ? 0 : pcdata.overflowData.size();
		for (int i = 0; i < count; i++) {
			Object l1 = emitText(pcdata.overflowData.elementAt(i).toString());
			if (label == null)
				label = l1;
		}
		Object l1 = emitText(pcdata.buffer.toString());
		if (label == null)
			label = l1;
		return label;
	}

	private Object emitText(String text) {
		// Whitespace-only text is written only when the runtime whitespace setting is off, inside
		// a listed tag or writeoutput, right after cfoutput output, or in a FunctionAssembler;
		// otherwise it is dropped and only a label is emitted.
		if (ASTpcdata.isWhitespace(text)) {

			// Without a runtime service, emitWhitespace stays false and the other conditions
			// decide.
			RuntimeService runtimeService = null;
			try {
				runtimeService = (RuntimeService) ServiceFactory.getRuntimeService();
			} catch (ServiceFactory.ServiceNotAvailableException e) {
				// no runtime service: keep the default
			}

			boolean emitWhitespace = false;

			if (runtimeService != null) {
				emitWhitespace = !runtimeService.getWhitespace();
			}

			if (emitWhitespace || skipWhiteSpaceOptimization > 0 || processedCFOutPutTag || processedCFOutPutTagEarlier || (this instanceof FunctionAssembler)) {

				Object label = load(pageVar);
				load(outVar);

				aconst(text);
				invokeVoid(writeSpace);
				// Clears the carry-over flag, so only the first whitespace run after a cfoutput is
				// kept on its account.
				processedCFOutPutTagEarlier = false;
				return label;
			} else {
				return label();
			}

		} else {
			Object label = load(outVar);
			aconst(text);
			invokeVoid(write);
			return label;

		}
	}

	// Collect the names and constant values of the given tag attributes
	// as alternating name/value entries.
	ArrayList beginAttrMetadata(ASTexprlist attrList) {
		// Entries alternate name and value, as ["name", "x", "type", "y"]; an attribute with a
		// non-constant value is left out entirely, and a value that throws NullPointerException
		// becomes "".
		ArrayList attrData = new ArrayList();
		if (attrList != null && attrList.children != null) {
			for (int i = 0; i < attrList.children.length; i++) {
				ASTtagAttribute n = (ASTtagAttribute) attrList.children[i];
				try {
					String name = n.getName();
					String value = "";
					try {
						Node valueNode = n.getValueNode();
						if(valueNode instanceof ExprNode)
							value = EvaluateEngine._String((ExprNode)valueNode);
					} catch (NullPointerException npe) {
						value = "";
					}
					attrData.add(name);
					attrData.add(value);
				} catch (NonConstantExpressionException nce) {
				}
			}
		}
		return attrData;
	}

	void attrGetter(Map attrMap, String name) {
		// Absent or non-expression values generate nothing; otherwise a public final method
		// (modifier 17) named "get" + name returns the value evaluated at compile time as a
		// constant string.
		Object attrValueObj = attrMap.get(name);
		if (attrValueObj == null || !(attrValueObj instanceof ExprNode))
			return;
		ExprNode node = (ExprNode) attrValueObj;
		String value = EvaluateEngine._String(node);
		String methodName = "get" + name;
		startMethod(methodName, new Class[0], new String[0], StringClass, 17 /* public final */);
		setMethod(methodName);
		aconst(value);
		areturn();
	}

	private Object setArguments(TagNode cftag, ExprNode valNode, String attrName, Object tagVar, boolean validate) {
		// Emits tag._setArguments(name, value, validate), with the value cast to Object and the
		// flag pushed as a Boolean constant.
		Object label = load(tagVar);
		aconst(attrName);
		cast(valNode, ObjectClass);
		aconst(validate ? Boolean.TRUE : Boolean.FALSE);
		invokeVoid(setArguments);
		return label;
	}

	private Object setExplicitAttrInAttrColl(ExprNode valNode, String attrName, Object tagVar,
			boolean isAttrCollStructPresent) {
		// Emits nothing and returns null unless the tag has a generic attributecollection struct.
		if (isAttrCollStructPresent) {
			Object label = load(tagVar);
			aconst(attrName);
			cast(valNode, ObjectClass);
			invokeVoid(setExplicitAttrInAttrColl);
			return label;
		}
		return null;
	}

	private boolean isAttributeCollectionGeneric(TagNode cftag) {
		// True only when attributecollection is present, the tag is not a ModuleTag subclass, and
		// its name is a built-in CF tag or is found in the CF tag library after dropping its first
		// two characters (so "cfmail" is looked up as "mail").
		ExprNode valNode = (ExprNode) cftag.getAttrNode("attributecollection");
		if (valNode != null) {
			String tagName = cftag.getTagName();
			if (tagName != null
					&& (cftag.tagClass == null || !ModuleTag.class.isAssignableFrom(cftag.tagClass))
					&& (CFMLTagLibrary.isCFTag(tagName) || (tagName.length() > 2 && NeoTranslator.getCftaglibInfo()
							.getTag(tagName.substring(2)) != null))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Constructors used by cftry, setAttributeCollection, cfloopList and initSwitchTable
	 * respectively.
	 */
	static final Constructor newTransientVariableHolder = getConstructor(TransientVariableHolderClass,
			new Class[] { NeoPageContextClass });

	static final Constructor newAttributeCollectionMap = getConstructor(AttributeCollectionClass,
			new Class[] { ObjectArrayClass, MapClass });

	static final Constructor newStringTokenizer = getConstructor(StringTokenizerClass, new Class[] {
			StringClass, StringClass });

	static final Constructor newSwitchTable = getConstructor(SwitchTableClass, new Class[] {});

	/**
	 * Read from the page in cftry to build the TransientVariableHolder.
	 */
	static final Field pageContext = getInstanceField(CfJspPageClass, "pageContext");

	static final Field pageParent = getInstanceField(CfJspPageClass, "parent");

	private static final Method bindImportPath = getDeclaredMethod(CfJspPageClass, "bindImportPath",
			new Class[] { StringClass });
	
	/**
	 * Used by cfforin: ListToArray for string and integer sources, Cast._List for Java arrays, and
	 * getClass/isArray to detect arrays.
	 */
	private static final Method listToArray = getStaticMethod(CFPageClass, "ListToArray", new Class[] { StringClass });
	private static final Method objectAsList = getStaticMethod(CastClass, "_List", new Class[] { ObjectClass });
	private static final Method getClass = getInstanceMethod(ObjectClass, "getClass", new Class[] {});
	private static final Method isArray = getInstanceMethod(ClassClass, "isArray", new Class[] {});
	
	public void declareImports() {
		// Binds the translation context's import path on the page, but only when that path is
		// non-empty.
		String path = tc.getImportPath();
		if (path != null && path.length() > 0) {
			load(pageVar);
			aconst(path);
			invoke(bindImportPath);
		}
	}


	/**
	 * EncodeFor(value, encoding) is the call cfoutputExpr emits when the enclosing cfoutput
	 * supplies an encodefor value.
	 */
	static final Method encodeFor = getStaticMethod(CFPageClass, "EncodeFor", new Class[] { ObjectClass, StringClass });
}
