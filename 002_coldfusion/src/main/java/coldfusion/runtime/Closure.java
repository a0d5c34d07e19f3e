package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.util.Key;

import java.util.Iterator;

/*
* A Closure is a function value that keeps the variables scope and the active
* function local scope of the context it was created in, and runs with them
* when invoked.
*/
public abstract class Closure extends UDFMethod {
	private final String ANONYMOUS_CLOSURE_PREFIX = "_CF_ANONYMOUSCLOSURE_";
	
	static final String ELVIS_CLOSURE_PREFIX = "_CF_ANONYMOUSCLOSURE_ELVIS";
	
	protected LocalScope functionScope;
	protected VariableScope varScope;
	protected NeoPageContext pageContext;
	protected CFPage invokePage;
	
	/**
	 * Runs on the thread that creates the closure and captures that request's variables scope and
	 * active function local scope for later calls.
	 */
	public Closure() {
		FusionContext fusionContext = FusionContext.getCurrent();
		//context of the page when function is being evaluated 
		//i.e within a page: <cfset foo = function() {}>
		//or with, inside a function foo(): variables.bar = function() {}
		NeoPageContext npg = fusionContext.pageContext;
		varScope = npg.getVariableScope();
		// The closure gets its own page context, through a dummy component bound to the top page
		// context, rather than sharing the creator's.
		invokePage = new CFDummyComponent(npg.page);
		invokePage.initialize(npg.getTopPageContext(), null);
		pageContext = invokePage.pageContext;
		// This is null when the closure is created outside any function, and invoke then pushes a
		// fresh local scope instead.
		functionScope  = npg.getActiveFunctionLocalScope();
		if (varScope != null)
			pageContext.setVariableScope(varScope);
	}
	
	public boolean isAnonymousClosure() {		
		return getName().startsWith(ANONYMOUS_CLOSURE_PREFIX);
	}
	
	/**
	 * 
	 * @param context The context created by caller which will be used during 
	 *        execution
	 */
	@Override
	public void invoke(FusionContext context) throws Throwable {
		// Each call starts from the caller's page context state, so request-level data follows the
		// caller and not the creator.
		pageContext.initializeWith(context.pageContext);
		LocalScope localScope;
		
		if (iscfthread) {
			localScope = pageContext.setupThreadLocalScope();
		} else {
			if (functionScope != null) {
				// Wrapping the captured scope lets the body see the enclosing function's locals
				// through a scope of its own.
				localScope = new ClosureLocalScope(functionScope);
				pageContext.pushNewFunctionLocalScope(localScope);
			} else {
				localScope = pageContext.pushNewFunctionLocalScope();
			}	
		}		
		pageContext.setFusionContext(context);		
		if (superScope != null) {
			pageContext.pushSuperScope(superScope);			
		}
		// The caller's page path and page context are swapped out here and always restored in the
		// finally block, even when runFunction throws.
		String oldPagePath = context.getPagePath();
		context.setPagePath(getPagePath());		
		NeoPageContext oldPageContext = context.pageContext;
		context.pageContext = pageContext;
		try {
			ArgumentCollection args = context.args;
			
			// Elvis closures run against the caller's parent page and, when the captured scope has
			// them, reuse the enclosing function's arguments.
			if (getName().startsWith(ELVIS_CLOSURE_PREFIX)) {
				invokePage = context.parent;
				if (functionScope != null && functionScope.containsKey(Key.ARGUMENTS)) {
					args = (ArgumentCollection) functionScope.get(Key.ARGUMENTS);
				}					
			}
			
			context.returnValue = runFunction(localScope, context.instance, invokePage, args);
			
		} 
		finally {
		    if (RequestMonitorData.isProfilingEnabled()
					&& RequestMonitorData.isMemoryMonitoringEnabled()) {
				RequestMonitorData rmd = RequestMonitorData.getCurrent();
				if (rmd != null) {
					rmd.removeVariableStat("THIS", 0);
					rmd.removeVariableStat("ARGUMENTS", 0);
				}
			}
			context.setPagePath(oldPagePath);//reset old page path
			// This pops one function local scope whether the call succeeded or failed.
			pageContext.popFunctionLocalScope();
			if (superScope != null) {
				pageContext.popSuperScope();
			}
			context.pageContext = oldPageContext; //reset old page context
		}
	}
	
	private void copyFunctionArgumentToClosureLocalScope(LocalScope localScope, ArgumentCollection arguments) {
		if (arguments == null) {
			return;
		}
		
		Iterator keys = arguments.keySet().iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			Object value = arguments.get(key);
			localScope.put(key, value);			
		}		
	}
}
