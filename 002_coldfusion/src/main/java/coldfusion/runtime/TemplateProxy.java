/*
 * Represents one component instance. The inherited LocalScope backing acts as its "this" scope,
 * and a separate VariableScope, which has THIS bound to the proxy itself, holds its private
 * variables. Calls go through the invoke overloads: a method is resolved from the this scope
 * (falling back to implicit methods and then onMissingMethod), access is checked, and the call
 * runs on a dummy invoke page cached per FusionContext. Property get and put can be routed to
 * generated GET/SET accessors. Interface conformance is verified from the IMPLEMENTS/EXTENDS
 * metadata maps, with a dependency cache and timestamps deciding when to verify again.
 * Serialization writes a TemplateProxyWrapper holding filtered scope snapshots; a proxy built from
 * one stays uninitialized until initIfDeserialized rebuilds its page and restores those values.
 */
package coldfusion.runtime;

import coldfusion.compiler.RecursiveDefinitionException;
import coldfusion.debug.Debugger;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.SilentFilter;
import coldfusion.log.CFLogs;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.hibernate.CFCObjectProxy;
import coldfusion.runtime.report.ReportPage;
import coldfusion.server.DebuggingService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StringFormatter;
import coldfusion.tagext.validation.CFCTypeValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.util.CaseInsensitiveHashtable;
import coldfusion.util.Key;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

/**
 * This class represents an instance of a Component in Template land. This class
 * is used to call methods on the component and get and set variables. 
 */
public class TemplateProxy extends LocalScope
                implements Invokable, NamedInvokable, Metadata, Serializable, CFComparable
{
    /**
     * The private invoke falls back to DEFAULT_METHOD_NAME when the requested method does not
     * resolve. The other two constants are the argument names under which the original name and
     * arguments are handed to that fallback.
     */
    public static final String DEFAULT_METHOD_NAME         = "onMissingMethod";
    public static final String MISSING_METHOD_NAME         = "missingMethodName";
    public static final String MISSING_METHOD_ARGUMENTS    = "missingMethodArguments";

    /**
     * Metadata key read by isAccessorInvocationRequired. Its string value is parsed with
     * Boolean.valueOf, so only "true" in any case enables accessors, and any other non-null value
     * disables them without consulting the application.
     */
    public static final String INVOKE_ACCESSOR = "invokeimplicitaccessor";

    /**
     * Stays 0 until setProxyCreationTime is called. implementedInterfacesChanged treats 0 as
     * unknown and forces re-verification, and isParentInterfaceChanged compares this value against
     * the last time a dependant was verified.
     */
    private long timeProxyCreated = 0;
    /**
     * Together with page == null and initialized == false, this name marks a proxy that was
     * deserialized but not yet restored. parseCFCType also compares it with "application".
     */
    protected String cfcFullyQualifiedName = null;
    /**
     * Only the three-argument constructor sets this to false. initTemplateProxy,
     * initIfDeserialized and writeReplace act on the deserialized state only while it is false.
     */
    private boolean initialized = true;
    private String importList ;
    /**
     * Both temp tables hold scope snapshots keyed by variable name. They are filled by the
     * deserializing constructor and consumed by updateVariableValues when the proxy is restored.
     */
    private HashMap tempVariableScopeTable = null;
    private HashMap tempThisScopeTable = null;
    /**
     * Static map shared by all proxies. updateVariableValues uses it to map a nested
     * TemplateProxyWrapper to the live proxy registered for it. Being a ConcurrentHashMap, it
     * accepts neither null keys nor null values.
     */
    private static Map cfcWrapperMap= new ConcurrentHashMap();
    
    /**
     * Computed by parseCFCType. A null name counts as non-application, so the plain constructors
     * leave this flag true. Example: the name "Application" gives false, and the names null or
     * "shop.Cart" give true.
     */
    private boolean nonApplicationCFC = false;
    /**
     * While this is false, get and _get fall back to getImplicitMethod whenever the this scope has
     * no entry for a key.
     */
    private boolean implicitUDFRegistered = false;

    /**
     * Read back through getProxyCreationTime by implementedInterfacesChanged and
     * isParentInterfaceChanged. These compare it with dependency-cache verification times, so the
     * value must use the same clock as those times.
     */
    public void setProxyCreationTime(long creationTime)
    {
        this.timeProxyCreated = creationTime;
    }

    public long getProxyCreationTime()
    {
        return timeProxyCreated;
    }

    /**
     * Turns the dotted name into a web path, so "a.b.Cart" becomes "/a/b/Cart.cfc". If that path
     * does not resolve, the name is resolved with a ".cfc" extension instead. Returns null when
     * neither resolves; otherwise loads the template and returns that page's metadata. The page
     * context supplies only the servlet context.
     */
    public static Object getMetaData(String fullName, NeoPageContext pageContext) throws Throwable {
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        ServletContext servletContext = pageContext.getServletContext();        
        File resolvedFile = runtime.resolveTemplatePath('/' + fullName.replace('.','/') + ".cfc");
        if (resolvedFile == null)
            resolvedFile = runtime.resolveTemplateName(fullName, ".cfc");
        if (resolvedFile == null) 
            return null;
        return TemplateClassLoader.newInstance(servletContext, resolvedFile.getPath(), null).getMetadata();
    }

    /**
     * Any failure from initTemplateProxy is discarded, so a deserialization hook never fails here.
     * The proxy may stay uninitialized, and later calls to get, put or _get will try the restore
     * again.
     */
    public static void initTemlpateProxyPostDeserialization(TemplateProxy proxy)
    {
        try
        {
            proxy.initTemplateProxy();
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Lazily restores a deserialized proxy using the page context of the current thread's
     * FusionContext. It does nothing when the proxy is already initialized or when there is no
     * context or page context. Checked failures are wrapped in RuntimeException because callers
     * such as get and put cannot throw them.
     */
    public void initTemplateProxy()
    {
        if (!initialized)
        {
            FusionContext fusionContext = FusionContext.getCurrent();
            if (fusionContext != null)
            {
                PageContext pageContext = fusionContext.pageContext;
                if (pageContext != null)
                {
                    try
                    {
                        initIfDeserialized(pageContext);    
                    }
                    catch (Throwable e)
                    {
                        throw new RuntimeException(e);
                    }
                    
                }
            }
        }

    }

    /**
     * Writes a this-scope key. If accessor invocation applies and a setter exists, the setter is
     * called with the value as its only argument, and its result is returned in place of storing
     * anything. Otherwise the value is stored directly in the this scope.
     */
    public Object put(Object key, Object value)
    {
        initTemplateProxy();
        if(isAccessorInvocationRequired())
        {
            // For example, key "name" looks up the method "SETNAME". resolveMethod is called
            // without the error flag, so a missing setter yields null and the value is stored
            // directly.
            String methodName = "SET" + key.toString().toUpperCase();

            UDFMethod method = resolveMethod(methodName, false);
            if(method != null)
            {
                try
                {
                    Object[] valueArray = {value};
                    return method.invoke(this, methodName, page, valueArray);
                }
                catch (CFTypeValidationException validateEx)
                {
                    // Validation and CF runtime exceptions are rethrown unchanged so the caller
                    // sees the original CF error. Only other throwables are wrapped in
                    // RuntimeWrapper.
                    throw validateEx;
                }
                catch (NeoException neoEx)
                {
                    throw neoEx;
                }
                catch(Throwable throwable)
                {
                    throw new RuntimeWrapper(throwable);
                }
            }
        }
        return super.put(key, value);
    }

    /**
     * Reads a this-scope key. If accessor invocation applies and "GET" plus the upper-cased key
     * resolves, for example "GETNAME" for "name", that getter runs with no arguments. Any failure
     * from it is wrapped in RuntimeException.
     */
    public Object get(Object key)
    {
        initTemplateProxy();

        if(isAccessorInvocationRequired())
        {
            String methodName = "GET" + key.toString().toUpperCase();
            UDFMethod method = resolveMethod(methodName, false);
            if(method != null)
            {
                try
                {
                    return method.invoke(this, methodName, page, new Object[]{});
                }
                catch(Throwable e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
 
        // Reached when no getter applies. A miss in the this scope may still resolve to an
        // implicit method from this page or its parents, unless implicit UDFs have been
        // registered.
        Object result = super.get(key);
        if (result == null && !implicitUDFRegistered)
        {
            result = getImplicitMethod(key.toString(), page);
        }
        return result; 
    }

    /**
     * @return true if cfc application flag is false and 
     * invoke accessor attribute is true
     */
    private boolean isAccessorInvocationRequired()
    {
        // Only components other than Application.cfc, with a page already bound, can use
        // accessors. The page is needed because getMetadata dereferences it. A component-level
        // invokeimplicitaccessor value takes precedence; otherwise the current application's
        // setting decides, and an unknown application scope gives false.
        if(nonApplicationCFC)
        {
            if(page != null)
            {
                String cfcLevelInvokeAccessor = (String)((Map)getMetadata()).get(INVOKE_ACCESSOR);
                if(cfcLevelInvokeAccessor != null) return Boolean.valueOf(cfcLevelInvokeAccessor);
                else
                {
                    String appName = FusionContext.getCurrent().getApplicationName();
                    ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
                    if(appScope != null)
                        return appScope.getApplicationSettings().isInvokeAccessorEnabled();
                }
            }
        }
        return false;
    }

    /**
     * Releases the compiled page and drops the filter chain and the variables scope. Methods that
     * dereference page or varScope, such as invoke and getMetadata, need them to be set again
     * before use.
     */
    public void release()
    {
        if (page != null)
        {
                page.release();
                page = null;
                filterChain = null;
    
        }
        varScope = null;
    }
    
    /**
     * With dummy set to true, neither a variables scope nor the THIS binding is created, and
     * parseCFCType is skipped, so nonApplicationCFC stays false. Callers using this form must
     * supply varScope themselves.
     */
    protected TemplateProxy( boolean dummy )
    {
    	if( !dummy )
    	{
    		varScope = new VariableScope( );
    		varScope.bindInternal( Key.THIS, this );
    		
    		parseCFCType();
        }
    }
    /**
     * THIS is bound into the variables scope so component code reaching variables.this gets this
     * proxy. cfcFullyQualifiedName is still null here, so nonApplicationCFC becomes true.
     */
    public TemplateProxy()
    {
        varScope = new VariableScope( );
        varScope.bindInternal( Key.THIS, this );
        
        parseCFCType();  
    }

    /**
     * Builds an unrestored proxy from serialized snapshots. parseCFCType runs before the name is
     * assigned, so nonApplicationCFC is computed from a null name and is true. The snapshot maps
     * wait here until initIfDeserialized applies them.
     */
    public TemplateProxy(HashMap tempThisScopeMap, HashMap tempVarScopeMap, String cfcFullyQualifiedName)
    {
        varScope = new VariableScope( );
        varScope.bindInternal( Key.THIS, this );
        
        parseCFCType();
         
        this.initialized = false;
        this.cfcFullyQualifiedName = cfcFullyQualifiedName;
        this.tempThisScopeTable =tempThisScopeMap;
        this.tempVariableScopeTable = tempVarScopeMap;

    }
    
    private void parseCFCType()
    {
        nonApplicationCFC = !"application".equalsIgnoreCase(cfcFullyQualifiedName);
    }
    

    public int getScopeType(){ return 4;}

	/**
	 * Besides the tracking done by the superclass, the variables scope is reported to the tracker
	 * through onAddObject, since it is a separate object from the this scope.
	 */
	public void setMemoryTrackerProxy( MemoryTrackerProxy mtp )
	{
		super.setMemoryTrackerProxy( mtp );
		if( mtp != null )
			mtp.onAddObject( varScope );
		
	}
    
    /**
     * Uses the throwing form of resolveMethod, so an unknown name raises
     * InvalidMethodNameException rather than returning null.
     */
    public Object getMethodMetaData(String methodName)
    {
        UDFMethod method = this.resolveMethod(methodName);

        return method.getMetadata();
    }

    //
    // Component Instance JspPage
    //

    public CfJspPage page;
    /**
     * Private variables scope of the component. setPage binds it as the page's variables, and
     * setupScopesForInvoke shares the page's variable scope with each invoke page.
     */
    protected VariableScope varScope;

    /**
     * Built by setPage around the page's output and cleared by release.
     */
    FusionFilter filterChain;

    /**
     * Set the underlying page
     *
     */
    void setPage(CfJspPage page)
    {
        // Binds this proxy's variables scope into the page, so component code writes land in this
        // proxy. This requires varScope to have been created by a constructor, and it must happen
        // before the page is used by setupScopesForInvoke.
        page.allowOverrides = true;
        page.bindPageVariables( varScope, null );
        this.page = page;
        filterChain = SilentFilter.add(page, page.getOutput());
    }

    /**
     * Existing comments label access 3 as remote and access 2 as package; no other access value is
     * restricted here. Remote access passes immediately. For any other access, a remoting request
     * whose page is not a CFPage is rejected. Package access also requires the caller and the
     * component to be in the same directory: /app/a/x.cfm calling /app/a/Y.cfc passes, while
     * /app/b/x.cfm is refused.
     */
    private void checkAccess(UDFMethod method, FusionContext fContext)
    {
        PageContext pageContext = fContext.pageContext;
        int access = method.getAccess();
        // remote access
        if (access == 3)
        {
            // ok
            return;
        }

        // Check if we are in a remote context.
        Object pageObj = pageContext.getPage();
        if (!(pageObj instanceof CFPage) &&  fContext.isRemoting())
        {
                // When robust debugging is enabled the error names the component's page path;
                // otherwise it uses the component name.
                DebuggingService ds = (DebuggingService)
                                ServiceFactory.getDebuggingService();
                boolean robust = ds.isRobustEnabled();
                throw new InvalidRemoteAccessException(method.getName(),
                                                  robust ? this.page.getPagePath() : getName());
        }
        // package access
        if (access == 2)
        {
                String callerPagePath = ((CFPage) pageContext.getPage()).getPagePath();
                String pagePath = this.page.getPagePath();
                if (!Utils.getDirectoryFromPath(callerPagePath).equals(
                        Utils.getDirectoryFromPath(pagePath)))
                {
                        throw new InvalidPackageAccessException(method.getName(), pagePath, callerPagePath);
                }
        }
    }

    /**
     * Positional call from ordinary code, so the auto-constructor short-circuit is off.
     */
    public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable
    {
        return invoke(methodName, args, pageContext, false);
    }

    /**
     * The proxy is restored before resolving so that page exists. Implicit accessors and closures
     * run straight on the component page, without the access check or a dummy invoke page. When
     * called from the auto constructor, anything that is not an implicit method, including a name
     * that does not resolve, returns null. Other methods go through the shared private invoke.
     */
    public Object invoke(String methodName, Object[] args, PageContext pageContext, boolean calledFromAutoConstructer) throws Throwable
    {
        FusionContext ctx = FusionContext.getCurrent();
        initIfDeserialized(pageContext);
        UDFMethod method = resolveMethod( methodName, false );
        if(method instanceof ImplicitUDFMethod)
            return method.invoke(this, methodName, page, args);
        if(calledFromAutoConstructer)
            return null;
        if (method instanceof Closure)
        {
            return method.invoke(this, methodName, page, args);
        }
        CfJspPage invokePage = setupScopesForInvoke(pageContext, ctx);
        return invoke(method, methodName, args, null, invokePage, ctx);
    }

    /**
     * Named-argument variant. It has the same restore step, implicit and closure shortcuts and
     * dummy-page setup as the positional form, but no auto-constructor mode.
     */
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable
    {
        FusionContext ctx = FusionContext.getCurrent();
        initIfDeserialized(pageContext);
        UDFMethod method = resolveMethod( methodName, false );
        if(method instanceof ImplicitUDFMethod)
            return method.invoke(this, methodName, page, args);
        if (method instanceof Closure)
        {
            return method.invoke(this, methodName, page, args);
        }
        CfJspPage invokePage = setupScopesForInvoke(pageContext, ctx);
        return invoke(method, methodName, null, args, invokePage, ctx);
    }
    
    /**
     * Accepts a Map, an array whose first element is a Map, or an array of "name=value" strings.
     * For {"age=5","name=Bo"} it calls SETAGE("5") and SETNAME("Bo"). A token without '=' is
     * dropped, and for "a=b=c" only "b" is used. Each array element must be a String when the
     * first one is not a Map.
     */
    public void invokeAutoConstructor(Object constructorParams, PageContext pageContext) throws Throwable
    {
        // The case-insensitive table collapses keys that differ only by case, such as "Age" and
        // "age", so each property is set once.
        Map fieldVsValue = new CaseInsensitiveHashtable();
        if (constructorParams instanceof Map)
        {
            fieldVsValue.putAll((Map)constructorParams);
        }
        else if ((constructorParams instanceof Object[]) && ((Object[])constructorParams).length > 0)
        {
            Object[] constructorParamsArray = (Object[])constructorParams;
            if (constructorParamsArray[0] instanceof Map)
            {
                fieldVsValue.putAll((Map)constructorParamsArray[0]);
            } 
            else
            {
                for (Object token : constructorParamsArray)
                {
                    String[] keyValue = ((String)token).split("=");
                    if (keyValue.length > 1)
                    {
                        fieldVsValue.put(keyValue[0], keyValue[1]);
                    }
                }
            }
        }
        Iterator keys = fieldVsValue.keySet().iterator();
        while (keys.hasNext())
        {
            String propertyName = (String)keys.next();
            // Property "age" maps to the method "SETAGE". Because the flag is true, only implicit
            // setters actually run; other methods return null without executing.
            String methodName = "SET" + propertyName.toUpperCase();
            Object[] value = {fieldVsValue.get(propertyName)};
            // A missing setter must not stop the remaining properties from being set, so that
            // exception is ignored.
            try {
                invoke(methodName, value, pageContext, true);
            }
            catch(InvalidMethodNameException e)
            {
                // ignore
            }
        }
    }
    
    /**
     * Runs only for a proxy built from serialized data and not yet bound to a page. The factory
     * receives this proxy as cfcReference; duplicate's own comment says this call initializes the
     * page. The saved values are applied after it, so they land on top of whatever the factory
     * bound, and they restore the variables scope first and then the this scope.
     */
    public void initIfDeserialized(PageContext pageContext) throws Throwable{
        if(cfcFullyQualifiedName != null && page == null && !initialized )
        {
            HashMap properties = new HashMap();
            properties.put("pageContext", pageContext);
            properties.put("cfcReference", this);
            ProxyFactory.getProxy( "COMPONENT",  cfcFullyQualifiedName, properties);

            updateVariableValues(varScope.getBacking(), tempVariableScopeTable,pageContext );
            updateVariableValues(getBacking(), tempThisScopeTable,pageContext);
        }
    } 
    
    /**
     * Applies each saved entry. A wrapper is mapped to its live proxy through cfcWrapperMap; that
     * proxy and any nested proxy value are restored recursively before being bound under a fresh
     * Variable. Any other value updates the existing Variable in place, or a new Variable is
     * created when none exists.
     */
    private void updateVariableValues(Map scope, Map tempscope, PageContext pageContext ) throws Throwable{
        Set st= tempscope.entrySet();
        Iterator it= st.iterator();
        Variable variable;
        while(it.hasNext())
        {
            Map.Entry entry=(Map.Entry)it.next();
            Object value=entry.getValue();
            variable = (Variable)scope.get(entry.getKey());
            String key = (String)entry.getKey();
            if( value instanceof TemplateProxyWrapper )
            {
                TemplateProxy proxyInstance= (TemplateProxy) cfcWrapperMap.get(value);
                proxyInstance.initIfDeserialized(pageContext);

                Variable varTemp  = new Variable(key);
                varTemp.set(proxyInstance); 
                // add TemplateProxy variables into actual scope
                scope.put(Key.getInstance(key), varTemp );                  
            }
            else if( value instanceof TemplateProxy )
            { 
                TemplateProxy ref =(TemplateProxy)value;
                ref.initIfDeserialized(pageContext);
                                                             
                Variable varTemp=new Variable(key);
                varTemp.set(ref);
                // add TemplateProxy variables into actual scope
                scope.put(Key.getInstance(key), varTemp );                     
            }
            else
            {
                if(variable== null)
                {
                    Variable varTemp  = new Variable(key);
                    varTemp.set(value);
                    // add variables into actual scope
                    scope.put(Key.getInstance(key), varTemp );
                }
                else
                    variable.set(value);
            }
        }
    }

    /**
     * Variant for callers that already have an invoke page and context. It skips restoration and
     * the implicit-method and closure shortcuts, and goes straight to the shared invoke path.
     */
    public Object invoke(String methodName, Object[] args, Map mapArgs, CfJspPage invokePage, FusionContext ctx) throws Throwable
    {
        UDFMethod method = resolveMethod( methodName, false );
        return invoke(method, methodName, args, mapArgs, invokePage, ctx);
    }
    
    /**
     * Core call path. It resolves the fallback to onMissingMethod, checks access, runs the method
     * with the whitespace setting pushed, casts the result for top-level remote calls, and records
     * profiling data. At most one of args and mapArgs may be non-null; if both are null, the named
     * path runs with no arguments.
     */
    private Object invoke(UDFMethod method, String methodName, Object[] args, Map mapArgs, CfJspPage invokePage, FusionContext ctx) throws Throwable
    {
        Debugger ddbg = null;
        boolean profile = false;
        long start = 0;
        
        if (args != null && mapArgs != null)
            throw new IllegalArgumentException("either args or mapArgs needs to be null");
    	
        // Timing is recorded only when a debugger exists and the debugging service's check passes.
        // The start time is taken before the call so that the measured span covers access checks
        // and the method body.
        DebuggingService dservice = (DebuggingService)ServiceFactory.getDebuggingService();
        /* Check if profiling is enabled and if it is, keep an eye on the clocks */
        if (dservice != null) {
            ddbg = dservice.getDebugger();
            if (ddbg != null && dservice.check(1))
            {
                profile = true;
                start = System.currentTimeMillis();
            }
        }
        Object invokedObject=null;
    	try
    	{
            // Pushes the runtime's whitespace setting for the duration of the call. The finally
            // block pops it even when the method throws, so the caller's setting is restored.
            invokePage.pageContext.pushWSManagementSetting(ServiceFactory.getRuntimeService().getWhitespace());
	
	        // check if the method really exists if it doesn't, try to call onMissingMethod when it exists
	        // this decodes the target methodName and the onMissingMethod Arguments
	        String missingMethodName = null;
	        // Example: obj.foo(1,2) with no foo but an onMissingMethod present calls
	        // onMissingMethod with missingMethodName "foo" and missingMethodArguments holding
	        // (1,2). If neither exists, InvalidMethodNameException is thrown.
	        if (method == null)
	        {
	            method = resolveMethod( DEFAULT_METHOD_NAME, false );
	            if (method == null)
	            {
	                throwInvalidMethodNameException(methodName);
	            }
	            missingMethodName = methodName;
	            methodName = DEFAULT_METHOD_NAME;
	        }
	
	        // check access in any case
	        this.checkAccess(method, ctx);
	        
	        if (missingMethodName == null)
	        {
	            if (args != null)
	            {
	                // The return value passes through castReturnType, which only alters it for
	                // top-level remote calls.
	                invokedObject= castReturnType(method.invoke(this, methodName, invokePage, args), method, invokePage.pageContext, ctx);	            	
	            }
	            else
	            {
	                invokedObject= castReturnType(method.invoke(this, methodName, invokePage, mapArgs), method, invokePage.pageContext, ctx);
	            }
	        } else 
	        {
	            // call the onMissingMethod function
	            ArgumentCollection missingMethodArgs = 
	                (args == null) ? new ArgumentCollection (null, mapArgs) : new ArgumentCollection(null, args);
	            ArgumentCollection argCollection = 
	                new ArgumentCollection (new Object[] {MISSING_METHOD_NAME, MISSING_METHOD_ARGUMENTS}, 
	                                new Object[] {missingMethodName, missingMethodArgs});
	            
	            // The extra missingMethodName argument passes the original method name to the UDF
	            // invocation alongside the wrapped arguments.
	            invokedObject= castReturnType(method.invoke(this, methodName, invokePage, argCollection, missingMethodName), method, invokePage.pageContext, ctx);	            	
	        } 
    	}
    	finally
    	{
            invokePage.pageContext.popWSManagementSetting();
    	}
	
        /* Print the debugging information if we are profiling */
        if (profile) {
                // Builds a readable call signature for the debugger. Positional args (1,"x")
                // render as "1, x", and named args render as "a = 1, b = x". A separator is added
                // only once the buffer is non-empty.
                AttributeCollection metadata = (AttributeCollection)getMetadata();
                String componentPath = (String) metadata.get(Key.PATH);

                StringBuilder argBuffer = new StringBuilder();
                String tempArg = "";
                if(args != null) {
                    for(int m = 0; m < args.length; m++) {
                            tempArg = TemplateProxy.getArgumentString(args[m]);
                            if(!"".equals(argBuffer.toString()))
                                argBuffer.append(", ");
                            argBuffer.append(tempArg);
                    }
                }
                else if(mapArgs != null) {
                        Iterator e = mapArgs.keySet().iterator();
                        while(e.hasNext()) {
                                String key = (String)e.next();
                                Object o = mapArgs.get(key);
                                tempArg = TemplateProxy.getArgumentString(o);
                                if(!"".equals(argBuffer.toString()))
                                    argBuffer.append(", ");
                                argBuffer.append(key).append(" = ").append(tempArg);
                        }
                }
		// Any failure while logging the debug entry is swallowed so that it cannot replace the
		// method's result.
		try {
	        ddbg.template("CFC[ " + componentPath + " | " + methodName + "(" + argBuffer.toString() + ") ] from "+((CFPage)invokePage.pageContext.getPage()).getPagePath(),start, System.currentTimeMillis());
		} catch(Exception exp) {
			// suppress the exception it's only about debug information
		}
	
        }
		return invokedObject;
    }

    /**
     * Looks the name up in the page's implicit-method table, then walks up the parentPage chain.
     * The walk stops at a null parent, at the first hit, or at the page whose metadata NAME is
     * WEB-INF.cftags.component, whose implicit methods are never consulted. A null page gives
     * null.
     */
    public UDFMethod getImplicitMethod(String methodName, CfJspPage comp)
    {
        UDFMethod method = null;
        if(comp == null)
            return null;
        Map<Key, ImplicitUDFMethod> implicitMethods = comp._getImplicitMethods();
        if(implicitMethods != null)
            method = (UDFMethod)implicitMethods.get(Key.getInstance(methodName));
        if(method != null)
            return method;
        
        CfJspPage parentPage = comp.parentPage;
        Map parentMetadata =  parentPage == null ? null : (Map) parentPage.getMetadata();
        // The base component ends the search, so a component that extends nothing beyond the base
        // searches only its own table.
        while(parentMetadata != null && !parentMetadata.get(Key.NAME).equals("WEB-INF.cftags.component"))
        {
            implicitMethods = parentPage._getImplicitMethods();
            if(implicitMethods != null)
                method = (UDFMethod)implicitMethods.get(Key.getInstance(methodName));
            if(method != null)
                break;
            parentPage = parentPage.parentPage;
            parentMetadata =  parentPage == null ? null : (Map) parentPage.getMetadata();            
        }
        return method;
    }

    /**
     * Returns the dummy invoke page cached in the FusionContext for this proxy, so every call on
     * the same proxy within one context reuses one page. On the first call the page is created and
     * cached before it is initialized. It is marked as a top remote request when the caller's page
     * is not a CFPage, and it is given the component's variable scope so method bodies see
     * component variables.
     */
    public CfJspPage setupScopesForInvoke(PageContext pageContext, FusionContext ctx)
    {
        VariableScope scope = page.pageContext.getVariableScope();

    	CFDummyComponent invokePage = ctx.getCFDummyComponent( this );
    	if (invokePage != null)  	
    		return invokePage;
        
    	invokePage = new CFDummyComponent(page);
    	ctx.setCFCDummyComponent( this, invokePage);
        invokePage.initialize(pageContext, null);
        invokePage.pageContext.setFusionContext(ctx);

        
        if (!(pageContext.getPage() instanceof CFPage))
        {
            // we're in a remote context
            invokePage.setIsTopRemoteRequest(true);
        }
        if (scope != null)
        {
            NeoPageContext npc = (NeoPageContext)invokePage.pageContext;
            npc.setVariableScope(scope);
        }
        return invokePage;
    }

    /**
     * Unlike setupScopesForInvoke, this creates a new ReportPage on every call without caching it,
     * and takes the variable scope from the supplied page context rather than from the component's
     * page.
     */
    public CfJspPage setupScopesForReport(NeoPageContext pageContext, FusionContext ctx, boolean isSubReport)
    {
        VariableScope scope = pageContext.getVariableScope();

    	CfJspPage invokePage = new ReportPage(page ,isSubReport);
        invokePage.initialize(pageContext, null);

        if (scope != null)
        {
            NeoPageContext npc = (NeoPageContext)invokePage.pageContext;
            npc.setVariableScope(scope);
        }
        return invokePage;
    }
    
    /**
     * Renders one argument for the profiling line as "[null]", "CFC: <name>", the value's string
     * form for simple values, or "[complex value]". Any failure while rendering also yields
     * "[complex value]", so profiling never throws from here.
     */
    private static String getArgumentString(Object o) {
    	String s;
    	try {
           if(o == null) {
    		   s = "[null]";
    	   }
           else if(o instanceof TemplateProxy) {
    		   TemplateProxy tp = (TemplateProxy)o;
    		   AttributeCollection metadata = (AttributeCollection)tp.getMetadata();
    		   s = "CFC: " + metadata.get(Key.NAME);
    	   }
           else if(CFPage.IsSimpleValue(o)) {
    		   s = Cast._String(o);
    	   }
    	   else {
    		   s = "[complex value]";
    	   }
    	 }
         catch(Exception ex) {
    		 s = "[complex value]";
    	} 
        return s;
    }

    /**
     * Only the outermost call of a remoting request converts its result to the declared return
     * type, via the validator for that type. Nested calls and local requests return the value
     * unchanged, as do return types for which no validator exists.
     */
    private Object castReturnType(Object value, UDFMethod method, PageContext pageContext, FusionContext fContext) throws Throwable
    {
        Object page = pageContext.getPage();
        if (fContext.isRemoting())
        {
            if (page instanceof CFDummyComponent &&
            		((CFDummyComponent)page).isTopRemoteRequest())
            {
                CFTypeValidator validator = CFTypeValidatorFactory.getValidator(method.getReturnType());
                if (validator != null)
                {
                    return validator.cast(value);
                } 
                // no validator for this return type
                return value;
            }
        }
        return value;
    }

    /**
     * Throwing form; an unknown name raises InvalidMethodNameException instead of returning null.
     */
    public UDFMethod resolveMethod(String methodName)
    {
        return resolveMethod(methodName, true);
    }
    
    /**
     * @param methodName
     * @param checkForError throw if the method does not exist
     * @return the resolved method or null
     */
    public UDFMethod resolveMethod(String methodName, boolean checkForError)
    {
        // Looks the name up through _get, so the this scope and then implicit methods are
        // consulted. A non-method value is rejected whatever the flag: with this.x = 5, invoking x
        // raises UninvocableEntityException. A missing name throws only when checkForError is
        // true; otherwise null is returned.
        Object methodVal = _get(methodName);
        if (methodVal != null && !(methodVal instanceof UDFMethod))
        {
            throw new CfJspPage.UninvocableEntityException(methodName);
        }
        
        if (methodVal == null && checkForError)
        {
            throwInvalidMethodNameException(methodName);
        }

        return (UDFMethod) methodVal;
    }

    /**
     * This methods does not support "this." notation.
     * Also it does not get called when Mapping of scopes to containers by the 
     * expression evaluator takes place. 
     */
    public Object _get(Object key)
    {
        // Same lookup as get, minus the accessor routing. Method resolution goes through here, so
        // a call to a method such as getName does not itself trigger an accessor lookup.
        initTemplateProxy();
        Object result = super.get(key);
        if (result == null && !implicitUDFRegistered)
        {
            result = getImplicitMethod(key.toString(), page);
        }
        return result;         
    }

    /**
     * Always throws. With robust debugging enabled the exception carries the page path; otherwise
     * it carries the component name.
     */
    private void throwInvalidMethodNameException(String methodName)
    {
        DebuggingService ds = (DebuggingService)
                        ServiceFactory.getDebuggingService();
        boolean robust = ds.isRobustEnabled();
        throw new InvalidMethodNameException(methodName,
                                      robust ? 
                                      ((CfJspPage)page).getPagePath() :
                                      getName());
    }
    
    /*
     *  Functions to look into CFInterface
     */
    
    /**
     * Get list of Interfaces which are implemented by this CFC. 
     * If no implemented interfaces, returns null.
     *
     * @return String[] - Names of Implemented Interfaces
     */
    public String[] getImplementedInterfaces()
    {
        // Splits the page's implements attribute into trimmed names, or returns null when it is
        // absent or blank.
        return getSuperNamesHelper(((CfJspPage)page).getImplements());
    }
    
    /**
     * Gets the list of super class/interface names for this template proxy
     * @return String array having super class/interface names for this template proxy
     */
    public String[] getSuperNames()
    {
    	// An interface may extend a comma-separated list, so its extends value is split. A
    	// component's extends value is returned whole as a single element, or null when absent.
    	String extendsStr = ((CfJspPage)page).getExtends();

        if (isInterface())
        {
            return getSuperNamesHelper(extendsStr);
        }
        else
        {
            return (extendsStr == null) ? null : new String[] { extendsStr };
        }
    }
   
    /**
     * Converts string list of Super Names into String Array 
     * @param superNamesStr A comma separated string of Super names with possible variations in spaces 
     * @return String Array of super class/interface Names
     */
    private String[] getSuperNamesHelper(String superNamesStr)
    {
        // Example: "A, b.C ,D" becomes ["A","b.C","D"]. StringTokenizer skips empty tokens, so
        // "A,,B" gives ["A","B"], and countTokens sizes the array to match exactly.
        if (superNamesStr == null || superNamesStr.trim().length() == 0)
        {
            return null;
        }
        
        StringTokenizer tk = new StringTokenizer(superNamesStr, ",");
        int numTokens = tk.countTokens();
        String[] superNames = new String[numTokens];
        
        int i = 0;
        while( tk.hasMoreTokens() )
        {
            superNames[i++] = tk.nextToken().trim();
        }
        
        return superNames;
    }
    
    /**
     * Determines whether this component or any of its parents implements an interface
     * @return boolean - true if this component or any of its parent implements an interface
     */
    boolean doesThisOrParentImplementAnyInterface()
    {
        
        // The page's own implements attribute is checked first. With no extends there is nothing
        // more to inspect. Otherwise the parent chain is walked through the nested EXTENDS
        // metadata maps.
        if (((CfJspPage)page).getImplements() != null)
        {
            return true;
        }
        else if (((CfJspPage)page).getExtends() == null)
        {
            return false;
        }
        
        Map metaData = (Map) this.getMetadata();
        Map parentComp = (Map) metaData.get("EXTENDS");
        if ( parentComp == null )
        {
            return false;
        }
        else
        {
            return doesImplementAnyInterfaceHelper(parentComp);
        }
        
    }
    
    /**
     * Determines if the passed CFC metamap implements interface
     * @param metaData Component metadata map
     * @return boolean - true if this component or any of its parent implements an interface
     */
    private boolean doesImplementAnyInterfaceHelper(Map metaData)
    {
        // True at the first level of the chain whose metadata has an IMPLEMENTS key; false once a
        // level has no EXTENDS map.
        if (metaData.containsKey("IMPLEMENTS"))
        {
            return true;
        } 
        else 
        {
            Map parentComp = (Map) metaData.get("EXTENDS");
            if ( parentComp == null )
            {
                return false;
            }
            else
            {
                return doesImplementAnyInterfaceHelper(parentComp);
            }
        }
    }
    
    /**
     * Verify the implementation for this component. Go through the list of implemented interfaces and 
     * verify for each interface. Also verify the parent's implementation.
     * @throws Throwable If component doesn't implement one of the interfaces/ function
     */
    public void verifyInterfacesImpl(NeoPageContext pageContext) throws Throwable {

        // Only CFComponent pages are verified. The work is skipped when nothing in the hierarchy
        // implements an interface, or when neither the parent nor any implemented interface has
        // changed since the last verification. Afterwards the page is marked verified in the
        // dependency cache so that later calls can skip the work.
        if(!(page instanceof CFComponent))
            return;
        
        if(!doesThisOrParentImplementAnyInterface())
        {
            // doesn't implement any interface
            return;
        }
        else
        {
            if(!isParentChanged() && !implementedInterfacesChanged(pageContext))
            {
                return;
            }            
        }
        
        String[] interfaces = this.getImplementedInterfaces();

        // A null list with a non-null implements attribute happens only for a blank attribute such
        // as implements=" ", which is reported as an invalid super name "".
        if(interfaces == null )
        {
            if (((CfJspPage)page).getImplements() != null){
                InterfaceRuntimeExceptions.throwInvalidSuperNameException("", getName());
            }
        }
        else
        {
            for(int i = 0; i < interfaces.length; i++)
            {
                verifyInterfaceImpl(interfaces[i], pageContext);
            }
        }
        // Interfaces reached through parent components must also be satisfied by this component's
        // own methods, so they are checked after the directly declared ones.
        verifyParentInterfaceImpl(pageContext);
        // set the parent change metadata
        TemplateProxyDependencyCache.getInstance().markDependencyVerified(((CFPage)page).getPagePath());
    }
    
    /**
     * Collects the paths of every interface implemented anywhere above this component. Using a map
     * keyed by interface NAME means an interface reached through several routes is checked once.
     * Returns null with no parent, and an empty array when no ancestor implements anything.
     */
    private String[] getPathOfParentInterfaces()
    {
        HashMap interfacePathMap = new HashMap();
        Map metaData = (Map) this.getMetadata();
        Map parentMatadata = (Map) metaData.get("EXTENDS");

        if ( parentMatadata == null )
        {
            return null;
        }
        else
        {
            getAllImplementedInterfacesByParent(parentMatadata, interfacePathMap);
        }
 
        Object[] interfacePathObjs = interfacePathMap.values().toArray();
        String[] interfacePaths = new String[interfacePathObjs.length];
        for(int i = 0; i < interfacePathObjs.length; i++)
        {
            interfacePaths[i] = interfacePathObjs[i].toString();
        }
        
        return interfacePaths;
    }
    
    /**
     * Collects all interfaces implemented by the parent, keyed by name with their paths 
     * @param metaData Parent's metadata
     * @param interfacePathMap Map receiving interface name to path entries
     */
    private void getAllImplementedInterfacesByParent(Map metaData, Map interfacePathMap)
    {
        // Interface entries are added with their NAME and PATH and followed recursively. The TYPE
        // branch exists because a component's EXTENDS is one metadata map, while an interface's
        // EXTENDS maps each name to a metadata map.
        Map interfaceMap = (Map) metaData.get("IMPLEMENTS");
        if ( interfaceMap != null )
        {
            Iterator it = interfaceMap.values().iterator();
            while(it.hasNext())
            {
                Map interfaceMetaMap = (Map)it.next();
                interfacePathMap.put(interfaceMetaMap.get("NAME"), interfaceMetaMap.get("PATH"));
                getAllImplementedInterfacesByParent(interfaceMetaMap, interfacePathMap); // get parent interfaces
            }
        }

        boolean isComponent = (metaData.get("TYPE").toString().equalsIgnoreCase("component"));
        
        if(isComponent)
        {
            Map parentCompMeta = (Map) metaData.get("EXTENDS");
            if ( parentCompMeta == null )
            {
                return;
            }
            else
            {
                getAllImplementedInterfacesByParent(parentCompMeta, interfacePathMap);
            }
        }
        else
        {
            Map perentInterfacesMap = (Map) metaData.get("EXTENDS");
            if ( perentInterfacesMap == null )
            {
                return;
            }
            Iterator it = perentInterfacesMap.values().iterator();
            while(it.hasNext())
            {
                Map parentInterfaceMetaMap = (Map)it.next();
                interfacePathMap.put(parentInterfaceMetaMap.get("NAME"), parentInterfaceMetaMap.get("PATH"));
                getAllImplementedInterfacesByParent(parentInterfaceMetaMap, interfacePathMap); // get parent interfaces
            }
        }
    }
    
    /**
     * Verifies parent's interfaces implementation
     * @param pageContext Page Context of caller page
     * @throws Throwable Exception if not able to find interface for incomplete function implementation
     */
    private void verifyParentInterfaceImpl(NeoPageContext pageContext) throws Throwable
    {
        // Each path is loaded through InterfaceTemplateProxyCache and checked against this
        // component's methods, inherited ones included, since resolveMethod looks in this proxy's
        // scopes.
        String[] parentInterfacePaths = getPathOfParentInterfaces();
        if(parentInterfacePaths == null )
        {
            return;
        }
        else
        {
            for(int i = 0; i < parentInterfacePaths.length; i++)
            {
                String interfacePath = parentInterfacePaths[i];
                 
                // verify each interface implementation
                TemplateProxy interfaceProxy = 
                    InterfaceTemplateProxyCache.getInstance().getTemplateProxyFromPath(interfacePath, pageContext, null);
                
                // verify all interface Methods
                verifyInterfaceMethodImpl(interfaceProxy);
            }
        }
 
    }
    
    
    /**
     * Verifies that this CFC implements every method of the given interface.
     * @throws Throwable If interface methods are not completely implemented
     */
private void verifyInterfaceMethodImpl(TemplateProxy interfaceProxy) throws Throwable
{
    // The interface's methods are the UDFs found in its variables scope; an interface with none
    // needs no work. Each one must resolve on this component. A lookup failure is reported as
    // "component does not implement function", and signature checking is delegated to the
    // component's method. A null component name is reported as "".
    ArrayList methods = interfaceProxy.getMethods();
    int methodCount = methods.size();

    if (methodCount == 0)
    {
        return;
    }
    
    String cfcName = getName();
    cfcName = (cfcName == null) ? "" : cfcName;

    for (int i = 0; i < methodCount; i++)
    {
        UDFMethod method = (UDFMethod) methods.get(i);
        String methodName = method.getName();

        UDFMethod cfcMethod = null;
        try
        {
            cfcMethod = resolveMethod(methodName);
            
        }
        catch (Exception e)
        {
            InterfaceRuntimeExceptions.throwCFCDoesNotImlpementFunctionException(cfcName, interfaceProxy.getName(), methodName);
        }
        cfcMethod.verifyInterfaceMethodImpl(method, cfcName, interfaceProxy.getName());
    }
}


    /**
     * Verify the implementation of a particular interface. Checks if its an interface and gets TemplateProxy 
     * (does compile the interface if there is no cached Interface TemplateProxy for this). If not present 
     * (or component or some other type), throws exception. After that iterate on all methods and verify existence 
     * of each method in implemented CFC. If method is not present, exception is thrown
     * @param interfaceName Name of the interface
     * @throws Throwable - if can't find Or is not instance of CFinterface Or method is not present in CFC 
     */
    public void verifyInterfaceImpl(String interfaceName, NeoPageContext pageContext) throws Throwable
    {
        // The interface is looked up in the IMPLEMENTS cache kept in this page's metadata. On a
        // miss it is resolved by name, components are rejected, and its full name and path are
        // recorded. On a hit it is loaded by path through InterfaceTemplateProxyCache. A
        // dependency entry with verified time 0 is added if none exists. The methods are then
        // checked, and the interface's metadata replaces this name's entry in IMPLEMENTS.
        TemplateProxy theInterface = null;
        TemplateProxyDependencyCache compDepCache = TemplateProxyDependencyCache.getInstance();
        

        AttributeCollection resolvedInterface = this.getResolvedInterface(interfaceName);
        
        // not found in cache
        if (resolvedInterface == null)
        {
            // get the template Proxy
            try
            {
                theInterface = TemplateProxyFactory.resolveSuperName(interfaceName, this, 
                                                ((CfJspPage)page).pageContext, false, true);
            }
            catch(CfJspPage.NoSuchTemplateException e)
            {
                InterfaceRuntimeExceptions.throwInvalidSuperNameException(interfaceName, getName());
            }
            Map metaData = (Map)theInterface.page.getMetadata();
            String fullName = (String)metaData.get("NAME");
            String fullPath = (String)metaData.get("PATH");
            
            // verify resolved interface is an actual interface instance
            if (theInterface.page instanceof CFComponent)
            {
                InterfaceRuntimeExceptions.throwComponentImplementsComponentException(getName(), fullName);
            }
            
            // create and set the entry of resolved interface
            this.setResolvedInterface(interfaceName, fullName, fullPath);
        }
        else
        {
            // found resolved interface in cache. Get the Template Proxy from CacheInterface Map, it may have 
            // to recompile the file if the file in fs is newer than cached one
            File resolvedFile = VFSFileFactory.getFileObject((String)resolvedInterface.get(Key.PATH));
            theInterface = InterfaceTemplateProxyCache.getInstance().
                            getTemplateProxyFromPath(Utils.getCanonicalPath(resolvedFile), pageContext, null);
        }
        
        // A new dependency starts with verified time 0, which the change checks treat as not yet
        // verified.
        if (!compDepCache.hasDepedencyInfo(((CFPage)page).getPagePath(), ((CFPage)theInterface.page).getPagePath()))
        {
                compDepCache.setDependencyInfo(((CFPage)page).getPagePath(), ((CFPage)theInterface.page).getPagePath(), 0);
        }
        
        verifyInterfaceMethodImpl(theInterface);
        
        // add the metadata for the interface in cfc's metadata
        AttributeCollection metaData = (AttributeCollection) ((CfJspPage)page).getMetadata();
        AttributeCollection interfaceData = (AttributeCollection)metaData.get(Key.IMPLEMENTS);
        interfaceData.put(interfaceName, theInterface.getMetadata());
    }
    
    /**
     * Provides all the UDF methods in the variables scope
     * @return ArrayList Method objects
     */
     public ArrayList getMethods() throws Throwable
     {
        // Scans the variables scope rather than the this scope, so methods not visible in the this
        // scope are included. The list follows the scope's iteration order.
        ArrayList methods = new ArrayList();

        for(Iterator i = varScope.getNames(); i.hasNext();)
        {
            String name = (String) i.next();
            Object value = varScope.get(name);
            if (value instanceof UDFMethod) 
            {
                methods.add(value);
            }
        }
        return methods;
     }
     
     /**
      * gets the name of the CFC
      * @return String Name of the CFC or null if the metadata has no name
      */
     public String getName()
     {
         // Tries to restore a deserialized proxy first. Restore failures are logged rather than
         // thrown, so toString and error messages can still obtain a name. Returns the metadata
         // NAME, or null when it is absent.
         FusionContext ctx  = FusionContext.getCurrent();
         if( ctx != null)
         {
             try
             {
             initIfDeserialized(ctx.pageContext);
             }
             catch(Throwable t)
             {
                 CFLogs.APPLICATION_LOG.error(t);
             }
         }
         Map metaData = (Map) ((CFPage)page).getMetadata();
         
         if(metaData.containsKey("NAME"))
         {
             return (String) metaData.get("NAME");
         }
         
         return null;
     }
    
     /**
      * Checks if cfc or it super components implements CF interface
      * @param interfaceProxy CFC proxy for CF interface
      * @param pageContext Page Context of this component 
      * @return - True if component or its super components implements interface. False otherwise
      * @throws Throwable If not able to locate super component for "extends" 
      */
    public boolean doesImplement(TemplateProxy interfaceProxy, NeoPageContext pageContext) throws Throwable{
        // Each declared interface is resolved and compared by page path. A direct match is also
        // verified, so a missing method still throws. A non-matching interface may inherit the
        // target. Finally the parent component is asked. Example: with C extends B and B
        // implements I, C's own list is null and the answer comes from B.
        if(!this.isComponent())
        {
            // only CFC can implement interface. 
            return false;
        }
        
        String[] interfaces = this.getImplementedInterfaces();
        
        if(interfaces != null)
        {
            for(int i = 0; i < interfaces.length; i++)
            {
                TemplateProxy cfcInterfaceProxy = TemplateProxyFactory.resolveSuperName(interfaces[i], this, 
                              ((CfJspPage)page).pageContext, false, true);
                if(interfaceProxy.page.getPagePath().equals(cfcInterfaceProxy.page.getPagePath()))
                {
                    // check whether this interface path is present in implements attribute
                    this.verifyInterfaceImpl(interfaces[i], pageContext);
                    
                    return true;
                }
                else
                {
                    // can not simply compare metadata. as interfaces can inherit from other interfaces
                    if(cfcInterfaceProxy.doesExtend(interfaceProxy, pageContext))
                    {
                        return true;
                    }
                }
                
            }
        }
        
        // if super is present check in extends or its super's implements attr
        String parentName = ((CfJspPage)page).getExtends();
        if( parentName != null)
        {
            TemplateProxy parentProxy = TemplateProxyFactory.resolveSuperName(parentName, this,  
                                        pageContext, true, false);

            if(parentProxy.doesImplement(interfaceProxy, pageContext))
            {
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * checks if TemplateProxy is extending or inheriting the given interface
     * @param superProxy Proxy of super component/interface
     * @param pageContext Page Context of current page
     * @return boolean - true if the proxy is extending or inheriting super component
     * @throws Exception if not able to locate template path for this component's super path
     */
    public boolean doesExtend(TemplateProxy superProxy, NeoPageContext pageContext) throws Throwable{
        // Anything extends the base component. Otherwise each super name is resolved and compared
        // by page path, followed depth-first through its own supers. Interfaces resolve their
        // supers as interfaces via the isInterface() flag.
        if (! (isComponent() || isInterface()))
        {
            return false;
        }
        
        if ( superProxy.getName().equalsIgnoreCase("WEB-INF.cftags.component") )
        {
            return true; // incase parent is CFC then all CF interfaces are inherited by it
        }
        
        String[] superNames = this.getSuperNames();
        
        if (superNames == null)
        {
            return false;
        }
        
        for(int i = 0; i < superNames.length; i++)
        {
            TemplateProxy extendedProxy = TemplateProxyFactory.resolveSuperName(superNames[i], this, 
                          ((CfJspPage)page).pageContext, false, isInterface());

            if (extendedProxy.page.getPagePath().equals(superProxy.page.getPagePath()) )
            {
                return true;
            }

            if (extendedProxy.doesExtend(superProxy, pageContext))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Set the full name and the path for a particular interface. The way the resolvedInterface is kept in 
     * metadata is as follows
     * "implements" : 
     *               {
     *                   "InterfaceName" :
     *                                      {
     *                                        "name":"full name of the interface",
     *                                        "path": "file path of the interface"
     *                                      }
     *               }
     *      
     * Interface name is the unique entry.
     * 
     * @param interfaceShortName Interface name as mentioned in Implements attribute
     * @param interfaceFullName Full name (package + interface name) of this interface 
     * @param filePath File path of the interface
     */
    public void setResolvedInterface(String interfaceShortName, String interfaceFullName, String filePath)
    {
        // On first use the IMPLEMENTS value is replaced by an AttributeCollection holding an empty
        // entry for each declared interface name, then the given entry gets its NAME and PATH.
        // Creating that collection requires getImplementedInterfaces to return a non-null array.
        Map metaData = (Map) ((CfJspPage)page).getMetadata();
        String key = "IMPLEMENTS";
        
        Object tmpObj = metaData.get(key);
        
        if ( !(tmpObj instanceof AttributeCollection) )
        {
            tmpObj = new AttributeCollection();
            String[] interfaces = this.getImplementedInterfaces();
            for(int i = 0; i < interfaces.length; i++)
            {
                ((AttributeCollection)tmpObj).put(interfaces[i], new AttributeCollection());
            }
            
            metaData.put(key, tmpObj);
        }
        
        AttributeCollection resolvedInterfaces = (AttributeCollection) tmpObj;
        tmpObj = resolvedInterfaces.get(interfaceShortName);
        
        AttributeCollection resolvedMetaData;
        if (tmpObj == null)
        {
            resolvedMetaData = new AttributeCollection();
            resolvedInterfaces.put(interfaceShortName, resolvedMetaData);
        }
        else
        {
            resolvedMetaData = (AttributeCollection) tmpObj;
        }
        
        resolvedMetaData.put("NAME", interfaceFullName);
        resolvedMetaData.put("PATH", filePath);
    }
    
    /**
     * Tells if the interface name is already resolved or not. It returns the full name for 
     * this interface. Otherwise returns null;
     * @param interfaceShortName Interface name as mentioned in Implements attribute
     * @return AttributeCollection information for resolved interface or null if interface is not yet resolved
     */
    public AttributeCollection getResolvedInterface(String interfaceShortName)
    {
        // Only entries that already carry a NAME count as resolved; the empty entries seeded by
        // setResolvedInterface return null.
        Map metaData = (Map) ((CfJspPage)page).getMetadata();
        String key = "IMPLEMENTS";
        
        Object tmpObj = metaData.get(key);
        
        if ( !(tmpObj instanceof AttributeCollection) )
        {
            return null;
        }
        
        AttributeCollection resolvedInterfaces = (AttributeCollection) tmpObj;
        tmpObj = resolvedInterfaces.get(interfaceShortName);
        
        if (tmpObj == null)
        {
            return null;
        }
        
        if (!((AttributeCollection)tmpObj).containsKey("NAME"))
        {
            return null;
        }
        
        return (AttributeCollection) tmpObj;
    }
    
    /**
     * Tells if the TemplateProxy represents a component (CFC)
     * @return boolean - true if this is a component
     */
    public boolean isComponent()
    {
        // The base component WEB-INF.cftags.component counts as a component even when its page is
        // not a CFComponent.
        return ((page instanceof CFComponent) || this.getName().equalsIgnoreCase("WEB-INF.cftags.component"));
    }
    
    /**
     * Tells if the TemplateProxy represents an interface
     * @return - true if it is an interface
     */
    public boolean isInterface()
    {
        return (page instanceof CFInterface);
    }
    
    public boolean isInstanceOf(String typeName)
    {
        if (!this.isComponent())
        {
            return false;
        }
        // Non-components, such as interfaces, are never instances. Otherwise the check is
        // delegated to the CFC type validator, which receives the requested type name together
        // with this proxy.
        return CFCTypeValidator.validateFormMetadataName(typeName, this);
    }
    
    /*
     * Set when a parent component has changed; together with the dependency
     * cache it decides whether interface implementations need re-verification.
     */
    private boolean isParentChanged = false;
    
    public void setParentComponentChanged(boolean isChanged)
    {
        // Read by verifyInterfacesImpl, where true forces interface verification even if no
        // interface changed.
        this.isParentChanged = isChanged;
    }
    
    public boolean isParentChanged()
    {
        return isParentChanged;
    }
    
    /**
     * Resets the verified time to 0 whenever the parent's modification time is unknown or later
     * than the last verification. Example: verified at 1000 with the parent modified at 1500, it
     * resets; with the parent modified at 900, the entry is kept.
     */
    public void updateParentDependencyInfo(String pagePath, String parentPagePath)
    {
        TemplateProxyDependencyCache compDepCache = TemplateProxyDependencyCache.getInstance();
        if (!compDepCache.hasDepedencyInfo(pagePath, parentPagePath))
        {
            // no dependency info. just add it with verified time as 0
            compDepCache.setDependencyInfo(pagePath, parentPagePath, 0);
        }
        else
        {
            // dependency info found. check the verified time with last modified time
            long superVerifiedTime = compDepCache.getSuperLastVerifiedTime(pagePath, parentPagePath);
            long lastSuperModifiedTime = TemplateClassLoader.getLastModifiedTime(parentPagePath);
            
            // an unknown modification time also forces re-verification
            if (lastSuperModifiedTime <= 0 || superVerifiedTime < lastSuperModifiedTime)
            {
                compDepCache.setDependencyInfo(pagePath, parentPagePath, 0);
            }
        }
        
    }
    
    /**
     * Returns true at the first sign of doubt: a non-collection IMPLEMENTS value, an entry without
     * a PATH, a missing dependency entry, or an unknown proxy creation time. It also returns true
     * when an interface proxy is newer than the last verification; verified at 2000 with the proxy
     * created at 2500, it returns true. False only when every entry passes.
     */
    public boolean implementedInterfacesChanged(NeoPageContext pageContext) throws Throwable
    {
        Map metaData = (Map) ((CfJspPage)page).getMetadata();
        String key = "IMPLEMENTS";

        if (!metaData.containsKey(key))
        {
            // component doesn't implement any interfaces
            return false;
        }
        
        // component implements some interfaces
        
        Object tmpObj = metaData.get(key);
        
        if ( !(tmpObj instanceof AttributeCollection) )
        {
            return true;
        }
        
        AttributeCollection resolvedInterfacesCollection = (AttributeCollection) tmpObj;
        TemplateProxyDependencyCache compDepCache = TemplateProxyDependencyCache.getInstance();
        InterfaceTemplateProxyCache proxyCache = InterfaceTemplateProxyCache.getInstance();
        String pagePath = ((CFPage)page).getPagePath();
        
        Object[] resolvedInterfaces = resolvedInterfacesCollection.values().toArray();
        
        for(int i = 0; i < resolvedInterfaces.length; i++)
        {
            Object resolvedInterfaceObj = resolvedInterfaces[i];
            if( !(resolvedInterfaceObj instanceof Map) )
            {
                return true;
            }
            
            Map resolvedInterfaceInfo = (Map) resolvedInterfaceObj;
            
            if(!resolvedInterfaceInfo.containsKey("PATH") )
            {
                return true;
            }
            
            String interfacePath = (String) resolvedInterfaceInfo.get("PATH");
            
            if(!compDepCache.hasDepedencyInfo(pagePath, interfacePath))
            {
                // cached did not found the interface entry
                return true;
            }
            
            // Interface dependency found in cache.
            // Check the creation time of the interface proxy with last time the component has been verified
            // for that interface
            TemplateProxy interfaceProxy = proxyCache.getTemplateProxyFromPath(interfacePath, pageContext, null);
            long timeInterfaceProxyCreated = interfaceProxy.getProxyCreationTime();
            if ( timeInterfaceProxyCreated == 0)
            {
                // didn't find creation time, always re verify interface in case of doubt
                return true;
            }
            long lastVerifiedTime = compDepCache.getSuperLastVerifiedTime(pagePath, interfacePath);
            
            if (lastVerifiedTime < timeInterfaceProxyCreated)
            {
                // verification needed
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Check if any of it's super interface is created after latest modifications.
     * @param pageContext
     * @param parentClasses set of page paths already visited
     * @return boolean - if any of its super interfaces is recreated
     * @throws Throwable exception if couldn't resolve dependencies
     */
    public boolean isParentInterfaceChanged(NeoPageContext pageContext, HashSet parentClasses) throws Throwable
    {
        // Only interfaces are checked. parentClasses carries visited page paths, seeded with this
        // page, and meeting a visited super raises RecursiveDefinitionException. The base
        // interface is skipped. A super counts as changed when it was never verified, is not
        // cached, has a proxy created after the last verification, or has a changed super of its
        // own.
        if (! this.isInterface())
        {
            return false;
        }
        
        if (parentClasses == null)
        {
            parentClasses = new HashSet();
            parentClasses.add(((CfJspPage)page).getPagePath());
        }
        TemplateProxyDependencyCache compDepCache = TemplateProxyDependencyCache.getInstance();
        InterfaceTemplateProxyCache proxyCache = InterfaceTemplateProxyCache.getInstance();
        Map metaData = (Map) ((CfJspPage)page).getMetadata();
        
        
        if (!metaData.containsKey("EXTENDS"))
        {
            return false;
        }

        AttributeCollection parentInfoCollection = (AttributeCollection) metaData.get("EXTENDS");
        
        // iterate over each parent interface
        Enumeration superNames = parentInfoCollection.keys();

        // for each parent go deep in recursion
        while (superNames.hasMoreElements())
        {
            String superName = (String)superNames.nextElement();
            if (superName.equals("WEB-INF.cftags.interface"))
            {
                // ignore base interface
                continue;
            }
            
            AttributeCollection superInfo = (AttributeCollection) parentInfoCollection.get(superName);
            String superFilePath = (String)superInfo.get(Key.PATH);
            
            long lastSuperVerifiedTime = compDepCache.getSuperLastVerifiedTime(((CFPage)page).getPagePath(), superFilePath);
            if (lastSuperVerifiedTime == 0)
            {
                // super not verified for changes or not found
                return true;
            }
            
            if(! proxyCache.containsProxy(superFilePath))
            {
                // found dependency but cache miss
                return true;
            }
            
            // cached hit
            if (parentClasses.contains(superFilePath))
            {
                // recursion detected
                    throw new RecursiveDefinitionException(((CFPage)page).getPagePath());
            }
            
            // get parent's proxy 
            TemplateProxy superProxy = proxyCache.getTemplateProxyFromPath(superFilePath, pageContext, parentClasses);
            long timeSuperProxyCreated = superProxy.getProxyCreationTime();
            if(lastSuperVerifiedTime < timeSuperProxyCreated)
            {
                // super interface is created after modifications
                return true;
            }
            
            if(superProxy.isParentInterfaceChanged(pageContext, parentClasses))
            {
                // super's super is changed
                return true;
            }
                        
            // everything is fine for this super interface
            
        }
        
        // everything is fine for this all interfaces
        return false;
        
    }
    
    /**
     * Intentionally empty.
     */
    public void initCompleted() {
        
    }
    
    
    /**
     * Both values are passed through StringFormatter.htmlEditFormat before being stored. The two
     * other exception types store their values as given.
     */
    public static class InvalidMethodNameException extends ApplicationException
    {
        public String func;
        public String templatePath;
        public InvalidMethodNameException(String func, String
                        templatePath){
            this.func = StringFormatter
                .htmlEditFormat(func, 2.0);
        this.templatePath = StringFormatter
        .htmlEditFormat(templatePath, 2.0);        	
        }
    }

    public static class InvalidPackageAccessException extends ApplicationException
    {
        public String func;
        public String templatePath;
        public String callerPath;
        InvalidPackageAccessException(String func, String templatePath,
                String callerPath) {
            this.func = func;
            this.templatePath = templatePath;
            this.callerPath = callerPath;
        }

    }

    public static class InvalidRemoteAccessException extends ApplicationException
    {
        public String func;
        public String templatePath;
        InvalidRemoteAccessException(String func, String templatePath) {
            this.func = func;
            this.templatePath = templatePath;
        }

    }

    public Object getMetadata()
    {
        // Returns the page's metadata directly. It does not attempt to restore a deserialized
        // proxy, unlike getRuntimeMetadata, so page must already be set.
        return page.getMetadata();
    }
    /**
     * Returns the metadata, refreshing parent metadata unless the trusted cache is enabled.
     */
    public Object getRuntimeMetadata(){
        // Restores a deserialized proxy first, then returns metadata whose parent entries are
        // refreshed when ancestor files have changed.
        initTemplateProxy();
        if( isInterface() )
            return getRuntimeInterfaceMetadata();
        else 
            return getRuntimeComponentMetadata(); 
    }

    /**
     * True when any ancestor's file was modified after the given time. Each level's extends map is
     * followed until one is absent.
     */
    public boolean isParentComponentChanged( long since )
    {
        Map metaData = (Map) this.page.getMetadata();
        Map extendsMap = (Map)metaData.get("EXTENDS");
        if( extendsMap != null)
            return isParentComponentChanged(extendsMap, since);       
        else
            return false;
    }
    
    private boolean isParentComponentChanged(Map superMetaMap, long childCreationTime){
        if(superMetaMap == null)
            return false;
        String superPath = superMetaMap.get("PATH").toString();
        if( childCreationTime < TemplateClassLoader.getLastModifiedTime( superPath ))
            return true;
        Map extendsMap = (Map)superMetaMap.get("extends");
        if(extendsMap == null)
            return false;
        else
            return isParentComponentChanged(extendsMap, childCreationTime);
    }
    
    
    /**
     * Walks a map of super interfaces. Each is tested against the child's time and then has its
     * extends entry passed to isParentComponentChanged.
     */
    private boolean isParentInterfaceChanged(Map superMetaMap, long childCreationTime){
        if(superMetaMap == null)
            return false;
        Iterator it = superMetaMap.values().iterator();
        while(it.hasNext()){
            Map interfaceMetaMap = (Map)it.next();
            String superPath = interfaceMetaMap.get("PATH").toString();
            if( childCreationTime < TemplateClassLoader.getLastModifiedTime( superPath ))
                return true;
            Map extendsMap = (Map)interfaceMetaMap.get("extends");
            if(extendsMap == null)
                continue;
            if(isParentComponentChanged(extendsMap, childCreationTime))
                return true;
        }
        return false;
    }
    
    
    /**
     * Same walk as isParentComponentChanged, but compares against each ancestor's last compile
     * time instead of its file modification time.
     */
    boolean isParentComponentCompiledSince( long since )
    {
        Map metaData = (Map) this.page.getMetadata();
        Map extendsMap = (Map)metaData.get("EXTENDS");
        if( extendsMap != null)
            return isParentComponentCompiledSince(extendsMap, since);       
        else
            return false;
    }
    
    
    
    private boolean isParentComponentCompiledSince(Map superMetaMap, long childCreationTime){
        if(superMetaMap == null)
            return false;
        String superPath = superMetaMap.get("PATH").toString();
        if( childCreationTime < TemplateClassLoader.getLastCompiledTime( superPath ))
            return true;
        Map extendsMap = (Map)superMetaMap.get("extends");
        if(extendsMap == null)
            return false;
        else
            return isParentComponentCompiledSince(extendsMap, childCreationTime);
    }
    
    /**
     * Strips thread-generated function entries, then returns the metadata unchanged when there is
     * no parent, when the parent is the base component, or when the trusted cache is on.
     * Otherwise, if an ancestor file is newer than this component's file, the extends entry is
     * refetched. Example: child modified at 100 and parent at 150, so it is refetched. Refresh
     * errors are logged and the old entry kept.
     */
    private Object getRuntimeComponentMetadata() {
        if(isInterface())
            return null;
           Map metaData = (Map) this.page.getMetadata();
           removeAnonymousFunctionEntry(metaData);
           Map extendsMap = (Map)metaData.get("extends");
           if(extendsMap == null)
               return metaData;
           String name = extendsMap.get("NAME").toString();
           if(name.equalsIgnoreCase("WEB-INF.cftags.component")) 
               return metaData;
           if(ServiceFactory.getRuntimeService().isTrustedCache())
               return metaData;
           if(isParentComponentChanged(extendsMap, TemplateClassLoader.getLastModifiedTime(((CfJspPage)page).getPagePath()))){
               try{
                   metaData.put("extends", ((CfJspPage)page).GetComponentMetadata(name));                      
               }catch(Throwable t){
                   CFLogs.APPLICATION_LOG.error(t);
               }
           }
           return metaData;
    }
    /**
     * Rewrites the page's FUNCTIONS array in place, dropping every function whose NAME starts with
     * "_cffunccfthread_". Because the metadata map itself is modified, the filtering persists for
     * later readers.
     */
    private void removeAnonymousFunctionEntry(Map metaData) {
        Object[] functionsMetadata  = (Object[])metaData.get("FUNCTIONS");
        if(functionsMetadata != null){
            List finalFuncs = new ArrayList();
            if(functionsMetadata == null)
                return;
            for(int i = 0; i < functionsMetadata.length; i++){
                Map funcMetadata = (Map)functionsMetadata[i];
                String funcName = (String)funcMetadata.get("NAME");
                if(funcName.startsWith("_cffunccfthread_"))
                    continue;
                else
                    finalFuncs.add(funcMetadata);
            }                                
            functionsMetadata = finalFuncs.toArray();
            metaData.put("FUNCTIONS", functionsMetadata);
        }
    }
    /**
     * With the trusted cache off, each parent interface except the base one has its metadata
     * refetched when its file is newer than this interface's file, or when one of its own
     * ancestors changed. A failed refetch is logged and the old entry is kept.
     */
    private Object getRuntimeInterfaceMetadata() {
        if(!isInterface())
            return null;
        Map metaData = (Map) this.page.getMetadata();
        if(ServiceFactory.getRuntimeService().isTrustedCache())
            return metaData;
        Map extendsMap = (Map)metaData.get("extends");
        long interfaceLastCompileTime = TemplateClassLoader.getLastModifiedTime(((CFPage)this.page).getPagePath());
        if(extendsMap == null)
            return metaData;
        
        Iterator it = extendsMap.keySet().iterator();
        while(it.hasNext()){
            String iName = it.next().toString();
            if(iName.equalsIgnoreCase("WEB-INF.cftags.interface"))
                continue;
            Map parentMetaInfo = (Map)extendsMap.get(iName);
            long parentCreationTime = TemplateClassLoader.getLastModifiedTime(parentMetaInfo.get("path").toString());
            if(parentCreationTime > interfaceLastCompileTime || isParentInterfaceChanged((Map)parentMetaInfo.get("extends"), interfaceLastCompileTime)){

                String fullName = parentMetaInfo.get("name").toString();
                
                try{
                    extendsMap.put(iName, ((CfJspPage)page).GetComponentMetadata(fullName));            
                }catch(Throwable e){
                    CFLogs.APPLICATION_LOG.error(e);
                }
            }
        }   
        return metaData;
    }
    
    public String toString(){
        // getName may trigger restoration of a deserialized proxy, so printing one can run its
        // factory setup.
        return "[(Component=" + this.getName() + ")]";
    }
    
    /**
     * Java serialization writes the returned TemplateProxyWrapper in place of this proxy. A proxy
     * that was never restored reuses its saved snapshots without re-checking metadata. Otherwise
     * both scopes are snapshotted. Then the metadata chain is walked, this component first and
     * then each extends level: any level with a serializable value other than yes or true aborts
     * with NotSerializableException, and properties marked not serializable are removed from the
     * snapshot.
     */
    public Object writeReplace() throws NotSerializableException {
        TemplateProxyWrapper templateProxyWrapper = null;
        templateProxyWrapper = new TemplateProxyWrapper();            
        
        if(cfcFullyQualifiedName != null && page == null && !initialized)
        {
            templateProxyWrapper.setCfcFullyQualifiedName(cfcFullyQualifiedName);
            templateProxyWrapper.setTempThisScopeMap(tempThisScopeTable);
            templateProxyWrapper.setTempVarScopeMap(tempVariableScopeTable);
            return templateProxyWrapper;
            
        }
        HashMap varscopemap = null;
        HashMap thisscopemap = null;
        
        varscopemap = filterScope(varScope.getBacking());
        thisscopemap = filterScope(this.getBacking());
        
        templateProxyWrapper.setCfcFullyQualifiedName(cfcFullyQualifiedName);
        templateProxyWrapper.setTempThisScopeMap(thisscopemap);
        templateProxyWrapper.setTempVarScopeMap(varscopemap);
        Map mt = (Map)this.getMetadata();
        String ser = null;
        Object properties[] = null;
        while(mt != null)
        {
            ser = (String)mt.get("serializable");
            if(ser != null && !ser.equalsIgnoreCase("yes") && !ser.equalsIgnoreCase("true"))
            {
                throw new NotSerializableException();
            }
            
            properties = (Object[])mt.get("properties"); 
            
            
            removeNonSerializableVars(templateProxyWrapper, properties);

            mt = (Map)mt.get("extends");
        }
        return templateProxyWrapper;

        
    }
    
    /**
     * A property marked serializable false or no is removed from the wrapper snapshot.
     * "this.token" removes key "TOKEN" from the this-scope map, while "cache" removes "CACHE" from
     * the variables map. Matching is done on the upper-cased name.
     */
    private void removeNonSerializableVars(TemplateProxyWrapper wrapper, Object[] properties)
    {
        String ser = null;
        String varName = null;
        if(properties != null)
        for(int i=0; i<properties.length;i++)
        {
            AttributeCollection attr = (AttributeCollection)properties[i];
            ser = (String)attr.get(Key.SERIALIZABLE);

            if(ser != null && (ser.equalsIgnoreCase("false") || ser.equalsIgnoreCase("no")))
            {
                varName = (String)attr.get(Key.NAME);
                if(varName != null)
                {
                    varName = varName.toLowerCase();
                    int index = varName.indexOf("this.");
                    if(index == 0)
                    {
                        String str = varName.substring(5,varName.length());
                        wrapper.getTempThisScopeMap().remove(str.toUpperCase());
                    }
                    else
                    {
                        wrapper.getTempVarScopeMap().remove(varName.toUpperCase());
                    }
                }
            }
        }        
    }
    
    /**
     * Copies a scope into a plain map keyed by key string. It skips the THIS binding, which would
     * point back at the proxy, null values, UDF methods, which are not copied into the snapshot,
     * and values that are not Serializable, which are dropped without any error.
     */
    private HashMap filterScope(Map  scope)
    {
        HashMap retScope = new HashMap();
        Set scopeentryset= scope.entrySet();
        Key key = null;
        Variable val = null;
        Iterator it= scopeentryset.iterator();
        while(it.hasNext())
        {
            Map.Entry entry=(Map.Entry)it.next();
            key =(Key)entry.getKey();
            if( entry.getKey() == null || key.getUCasedString().equals("THIS"))
            {
                continue;
            }
            val = (Variable)entry.getValue();
            if(val == null || val.value == null)
            {
                continue;
            }
            Object varVal = (Object)val.value;
            if(varVal instanceof UDFMethod)
            {                    
                continue;
            }
            if(val.value instanceof Serializable)
            {
                retScope.put(key.getKeyString(), val.value);
            }
        }
        return retScope;
    }

    public static Map getCfcWrapperMap()
    {
        // Exposes the shared static map, which updateVariableValues reads to map wrappers back to
        // live proxies.
        return cfcWrapperMap;
    }

    public void setCfcFullyQualifiedName(String cfcFullyQualifiedName)
    {
        // nonApplicationCFC is recomputed here, because constructors compute it before the name is
        // known.
        this.cfcFullyQualifiedName = cfcFullyQualifiedName;
        parseCFCType();
    }

    public String getCfcFullyQualifiedName()
    {
        return cfcFullyQualifiedName;
    }

    /**
     * Unwraps ORM proxies, then requires equal this-scope and variables-scope sizes, the same
     * fully qualified name, and matching entries in both scopes, with THIS ignored in the
     * variables scope. ClassCastException or NullPointerException during comparison, for example a
     * null name on the other proxy, makes the result false.
     */
    public boolean equals(Object o)
    {
        if(o instanceof CFCObjectProxy)
            o = ((CFCObjectProxy)o).getTarget();
        
        if (o == this)
            return true;
        if( !(o instanceof TemplateProxy) )
            return false;

        TemplateProxy t = (TemplateProxy)o;

        if(t.size() != this.size())
            return false;
        
        VariableScope v = t.varScope;
        if(v.size() != varScope.size())
            return false;
        
        try {
            if(!t.cfcFullyQualifiedName.equals(cfcFullyQualifiedName))
                return false;
            Iterator i = entrySet().iterator();
            if(!checkEqualityOfKeyValue(i, t, false)  )
                return false;
        } catch (ClassCastException e) {
            return false;
        }
        catch(NullPointerException n){
            return false;
        }
        try {
            Iterator iv = varScope.entrySet().iterator();
            if(checkEqualityOfKeyValue(iv, v, true))
                return true;
            else
                return false;
        } catch (ClassCastException e) {
            return false;
        }
        catch(NullPointerException n){
            return false;
        }
        
    }

    /**
     * A null value matches only a key that is present with a null value on the other side.
     * ORM-persistent proxies compare through cfcEquals, and other values through equals. A value
     * identical to this proxy is accepted even when the comparison fails, so a self-reference does
     * not make the result false.
     */
    private boolean checkEqualityOfKeyValue(Iterator i, Scope t, boolean varScope){
        Object key, value;
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            key = e.getKey();
            if(varScope && "THIS".equalsIgnoreCase(key.toString()))
                    continue;
            value = e.getValue();
            if(value instanceof CFCObjectProxy)
                value = ((CFCObjectProxy)value).getTarget();
            if (value == null) {
                if (!(t.get(key)==null && t.containsKey(key)))
                    return false;
            }
            else if (value instanceof PersistentTemplateProxy) {
                if (!(((PersistentTemplateProxy)value).cfcEquals(t.get(key))) && value != this)
                    return false;
            } else {
                if (!(value.equals(t.get(key))) && value != this)
                    return false;
            }
        }
        return true;
    }

    
    /**
     * @param o
     * @param cirRefMap   Map of Maps. For a reference to CFC, it's key is this
     *                    object(i.e. caller object) associated value which is map of
     *                    CFC objects compared.
     * @return true if the components are equal
     */
    public boolean objectEquals(Object o, IdentityHashMap<Object, Map> cirRefMap)
    {
        // Same checks as equals, but nested CFComparable values are compared through objectEquals
        // with the shared cirRefMap. A pair already under comparison is reported equal to break
        // cycles; the size checks still run first. The pair is recorded before any field is
        // compared.
        if(o instanceof CFCObjectProxy)
            o = ((CFCObjectProxy)o).getTarget();
        
        if (o == this)
            return true;
        if( !(o instanceof TemplateProxy) )
            return false;

        TemplateProxy t = (TemplateProxy)o;

        if(t.size() != this.size())
            return false;
        
        VariableScope v = t.varScope;
        if(v.size() != varScope.size())
            return false;
        
        // Avoid circular reference(i.e. infinite recursion)
        if( checkIfCFCsCompared(o, cirRefMap))
            return true;
        
        keepTrackofCFCsCompared(o, cirRefMap);
        try 
        {
            if(!t.cfcFullyQualifiedName.equals(cfcFullyQualifiedName))
                return false;

            Iterator i = entrySet().iterator();
            if(!checkObjectEqualsOfKeyValue(i, t, false, cirRefMap) )
                return false;
        } 
        catch (ClassCastException e) 
        {
            return false;
        }
        catch(NullPointerException n)
        {
            return false;
        }
        
        try 
        {
            Iterator iv = varScope.entrySet().iterator();
            if(checkObjectEqualsOfKeyValue(iv, v, true, cirRefMap))
                return true;
            else
                return false;
        } 
        catch (ClassCastException e) 
        {
            return false;
        }
        catch(NullPointerException n)
        {
            return false;
        }
    }
    
    private boolean checkObjectEqualsOfKeyValue(Iterator i, Scope t, boolean varScope, IdentityHashMap<Object, Map> cirRefMap)
    {
        Object key, value;
        while (i.hasNext()) 
        {
            Map.Entry e = (Map.Entry) i.next();
            key = e.getKey();
            if(varScope && "THIS".equalsIgnoreCase(key.toString()))
                    continue;
            value = e.getValue();
            if(value instanceof CFCObjectProxy)
                value = ((CFCObjectProxy)value).getTarget();
            if (value == null) 
            {
                if (!(t.get(key)==null && t.containsKey(key)))
                    return false;
            }
            else if (value instanceof CFComparable) 
            {
                if (!(((CFComparable)value).objectEquals(t.get(key), cirRefMap)) && value != this)
                    return false;
            } 
            else 
            {
                if (!(value.equals(t.get(key))) && value != this)
                    return false;
            }
        }
        return true;
    }
    
    /**
     * Check if the comparison between two CFCs has been described already. It
     * checks if the CFCs are under comparison by searching between Maps. If
     * caller(this) has CFC(o) as key and its value is the Map of CFCs already
     * compared, it concludes that the CFCs has been compared already in a per
     * chain of caller.
     * 
     * @param o
     * @param cirRefMap
     *            - Map of Maps.
     * @return - true if already compared
     */
    private boolean checkIfCFCsCompared(Object o, IdentityHashMap<Object, Map> cirRefMap)
    {
        // Looks up the inner map registered for this proxy and asks whether o is in it. A null
        // tracking map means cycle tracking is off.
        if( cirRefMap == null )
            return false;
        if( !cirRefMap.containsKey( this ) )
            return false;
        Map compareMap = cirRefMap.get( this );
        return compareMap.containsKey( o );
    }
    
    /**
     * Keeps the CFC objects which are under comparison to describe circular
     * reference. For each caller, compared objects needs to be kept. For example,
     * consider a scenario where A and B are CFCs each having reference of another
     * CFC. 
     * 
     * When A is to be compared with B, A is caller and B is key. With B, there
     * is another map enty with itself. in case of B.a reference to A, it will
     * be avoided. 
     * 
     * Also consider when C is being compared with D where D has reference to A
     * and B has reference to C..So avoidance of circular reference becomes per
     * chain of caller(i.e. A and B) to call comparison of CFC objects.
     * 
     * @param o
     */
    private void keepTrackofCFCsCompared(Object o, IdentityHashMap<Object, Map> cirRefMap)
    {
        // The inner map is identity-based, so recording and looking up a component never calls its
        // own equals or hashCode, which would themselves walk the scopes.
        if( cirRefMap == null)
            return;
        
        Map compareMap = cirRefMap.get( this );
        
        if( compareMap == null )
        {
            compareMap = new IdentityHashMap<Object, Map>();
            cirRefMap.put( this, compareMap );
        }
        
        compareMap.put( o, null );
    }
    
    
   /**
    * Sums the hash codes of every entry in both scopes, so the result does not depend on iteration
    * order.
    */
   public int hashCode() {
	   int h = 0;
	   Iterator i = entrySet().iterator();
	   while (i.hasNext()) {
		   Object elem = i.next();
		   if(elem == this)
			   continue;
		   h += elem.hashCode(); 
	   }
	   
	   i = varScope.entrySet().iterator();
	   while (i.hasNext()) {
		   Object elem = i.next();
		   if(elem == this)
			   continue;
		   h += elem.hashCode(); 
	   }
       return h;
   }

   /**
    * Restores the source if needed and creates the copy through newInstance. The copy is
    * registered in refCache before the scopes are copied, so references back to this proxy resolve
    * to the copy. A new page of the same class is built and initialized by the factory, then both
    * scopes are deep-copied. Any failure becomes UnableToDuplicateCFCException.
    */
   public TemplateProxy duplicate(IdentityHashMap refCache) {
       
        try 
        {
            
            PageContext pageContext = FusionContext.getCurrent().pageContext;
            this.initIfDeserialized( pageContext );
            
            TemplateProxy copy = this.newInstance();
            if(refCache == null)
                refCache = new IdentityHashMap();
            refCache.put(this, copy);
            
            copy.page = (CfJspPage) page.getClass().newInstance();
            HashMap properties = new HashMap();
            properties.put( "pageContext", pageContext );
            properties.put( "cfcReference", copy );
            // initialize this.page variable
            ProxyFactory.getProxy( "COMPONENT", cfcFullyQualifiedName, properties );
            
            
            copy.cfcFullyQualifiedName = this.cfcFullyQualifiedName;
            
            duplicateScope(getBacking(), copy.getBacking(), refCache, true);
            duplicateScope(varScope.getBacking(), copy.varScope.getBacking(),
                    refCache, true);
            
            return copy;
        } 
        catch(Throwable th) 
        {
            throw new ObjectDuplicator.UnableToDuplicateCFCException(th);
        }
    }
   
   protected TemplateProxy newInstance() {
       // Factory hook used by duplicate, so an override decides the type of the copy.
       return new TemplateProxy();
   }
   
   /**
    * Each value is deep-copied through ObjectDuplicator with the shared refCache. With
    * ignoreSameFunc set, a custom function whose destination already holds a value of the same
    * class is kept, so functions bound while building the copy's page are not replaced. Null
    * values are copied as Variables holding null.
    */
   private void duplicateScope(Map source, Map destination,
            IdentityHashMap refCache, boolean ignoreSameFunc)
            throws IllegalAccessException
    {
        Key nextKey;
        Variable var;
        Map.Entry nextEntry;
    
        Iterator keys = source.entrySet().iterator();
        while (keys.hasNext()) {
            nextEntry = (Map.Entry) keys.next();
            nextKey = (Key) nextEntry.getKey();
            var = (Variable) nextEntry.getValue();
            Object val = (var != null) ? var.getValue() : null;
    
            if (val != null)
                val = ObjectDuplicator.duplicate(val, refCache);
    
            if (ignoreSameFunc) {
                if (val != null && CFPage.IsCustomFunction(val)) {
                    Variable destVar = (Variable) destination.get(nextKey);
    
                    if (destVar != null
                            && val.getClass() == destVar.getValue().getClass()) {
                        continue;
                    }
                }
            }
            var = new Variable(nextKey.getKeyString());
            var.setValue(val);
            destination.put(nextKey, var);
        }
    }
   
    public void setImportList(String importList)
    {
        this.importList = importList;
    }
   
    public VariableScope getVariableScope()
    {
        return varScope;
    }

    public boolean isImplicitUDFRegistered()
    {
        return implicitUDFRegistered;
    }

    /**
     * Once set to true, get and _get stop falling back to implicit methods from the page chain.
     */
    void setImplicitUDFRegistered(boolean implicitUDFRegistered)
    {
        this.implicitUDFRegistered = implicitUDFRegistered;
    }
    
    /**
     * Initialize properties's default value attribute.
     */
    public void initProperties()
    {
        // Each declared property with a default has that string bound into the variables scope,
        // replacing any existing value; property name="count" default="0" binds the string "0".
        // Properties without a default are left untouched, and nothing happens when metadata or
        // its properties array is null.
        AttributeCollection metadata = (AttributeCollection)getMetadata();
        String propName, defaultVal;
        if( metadata != null )
        {
            Object[] props = (Object[])metadata.get(Key.PROPERTIES);
            if( props != null )
            {
                for( int i=0; i< props.length; i++)
                {
                    AttributeCollection property = (AttributeCollection)props[i];
                    propName = (String)property.get(Key.NAME);
                    defaultVal = (String)property.get(Key.DEFAULT);
                    if( defaultVal != null )
                    {
                        getVariableScope().bind(propName ,defaultVal);
                    }
                }
            }
        }
    }
}
