/*
 * Builds the application, session and client scopes for one request from an application settings
 * map. The constructor copies every setting into fields and into an upper-case-keyed metadata
 * struct, pushing several of them into the FusionContext. connectApplication and applyAppSettings
 * attach and configure the shared application scope. ValidateClientAndSession checks the client
 * and session settings and resolves the CFID/CFTOKEN pair from the form, the URL, cookies or a new
 * allocation. setupClientScope, setupSessionScope and computeURLToken then key their scopes on
 * that pair. Static helpers size the query cache, read the current application's settings and
 * scrub protected scopes; a per-domain hash prefix ties cookie values to one domain.
 */
package coldfusion.runtime;

import coldfusion.eventgateway.EventContext;
import coldfusion.filter.FormScope;
import coldfusion.filter.FusionContext;
import coldfusion.filter.UrlScope;
import coldfusion.log.CFLogs;
import coldfusion.security.SecurityUtils;
import coldfusion.server.DataSourceService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.tagext.lang.ApplicationTag;
import coldfusion.tagext.lang.InvalidClientStorageException;
import coldfusion.tagext.validation.UnnamedApplicationMappingNotAllowed;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.RB;
import coldfusion.util.URLDecoder;
import coldfusion.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import net.sf.ehcache.Cache;

import org.apache.commons.lang.StringUtils;

public class AppHelper
{
    public static final String CFTOKEN = "CFTOKEN";
    public static final String CFID = "CFID";
    /**
     * Shared by every instance; the NoOper scopes are handed out whenever application, session or
     * client management is off, so callers always get a non-null Scope.
     */
    private static RuntimeService runtime = ServiceFactory.getRuntimeService();
    private static ClientScopeService service = ServiceFactory.getClientScopeService();
    private static NoOperScope NoOperAppScope = new NoOperScope("application");
    private static NoOperScope NoOperSessionScope = new NoOperScope("session");
    private static NoOperScope NoOperClientScope = new NoOperClientScope("client");
    
    /**
     * Filled by setApplicationDefaults with one upper-case key per setting and later extended by
     * getApplicationMetaData with the remaining raw settings.
     */
    private Struct appMetaData;
    
    /**
     * Settings are read with plain Map.get using the exact key strings below, so a key is found
     * only if the map accepts that spelling.
     */
    private Map m_Settings;

    private String m_cfid;
    private String m_cftoken;
    /**
     * Hold an ID pair that was rejected because no matching session exists, or that sessionRotate
     * replaced; while set, setupClientScope moves the client data from the old key to the new one.
     */
    private String old_cfid;
    private String old_cftoken;
    /**
     * Set by getClientIDs; the URL flag is handed to the client and classic session scopes through
     * setIsClientIdFromUrl and setIsIdFromURL.
     */
    private boolean m_IsClientIdFromUrl=false;
    private boolean m_IsClientIdFromForm=false;
    private PageContext m_PageContext;
    private int m_ApplicationTimeOut;
    /**
     * Each *Set flag records whether the setting was given at all, which decides between the
     * runtime default and a capped explicit value; an explicit session timeout of 0 means the
     * session is cleaned up instead of used.
     */
    private boolean m_ApplicationTimeOutSet;
    private String m_ApplicationName;
    private boolean m_ClientManagement;
    private String m_ClientStorage;
    private boolean m_SetClientCookies;
    private boolean m_SessionManagement;
    private int m_SessionTimeout;
    private boolean m_SessionTimeoutSet;
    private boolean m_SetDomainCookies;
    private String m_LoginStorage;
    private List m_ScriptProtect;
    private SessionScope m_SessionScope = null;
    private ApplicationScope m_ApplicationScope = null;
    private ClientScope m_ClientScope = null;
    private String m_Jsessionid;
    private boolean m_isSecureJSON;
    private String m_secureJSONPrefix;
    private boolean m_serverSideFormValidation;   
    private FusionContext fContext = null;
    private AppEventInvoker appProxy;
    private Scope appScope;
	public static final String APP_NAME_NAME = "name";
	public static final String APP_TIMEOUT_NAME = "applicationtimeout";
    public static final String SESSION_MGMT_NAME = "sessionmanagement";
    public static final String SESSION_TIMEOUT_NAME = "sessiontimeout";
    public static final String DOMAIN_COOKIES_NAME= "setdomaincookies";
    public static final String CLIENT_MGMT_NAME = "clientmanagement";
    public static final String CLIENT_STORAGE_NAME = "clientstorage";
    public static final String CLIENT_COOKIES_NAME = "setclientcookies";
    public static final String LOGIN_STORAGE_NAME = "loginstorage";
    public static final String SCRIPT_PROTECT_NAME = "scriptprotect";
    public static final String SECURE_JSON_NAME = "securejson";
    public static final String SECURE_JSON_PREFIX_NAME = "securejsonprefix";
    public static final String SAME_NAME_FORM_FIELDS_AS_ARRAY = "sameformfieldsasarray";
    public static final boolean DefaultSessionMgmt = false;
    public static final boolean DefaultDomainCookies = false;
    public static final boolean DefaultClientMgmt = false;
    public static final boolean DefaultClientCookies = true;
    public static final String DefaultLoginStorage = "cookie";
    
    private static Cache defaultQueryCache;
    
    private static final int DEFAULT_MAX_CACHED_QUERY_COUNT  = 100;
    
    private static final String SESSIONFIXATION  = "coldfusion.session.protectfixation";
    private static final String MAPPINGS = "MAPPINGS";
    
    /**
     * Defaults to true; the static block below changes it only when the system property is present
     * and non-empty.
     */
    public static boolean protectSessionFixation = true;
    
    // Creates a map of domain name and its hashed value
    private volatile static Map<String, String> domainHashes = new HashMap<String, String>();
    
    /**
     * Boolean.valueOf yields true only for "true" in any case, so any other value of the property
     * turns the hash prefix off.
     */
    private static final boolean addDomainHashToCookie = Boolean.valueOf(System.getProperty("coldfusion.cookie.prefixdomainhash", "true"));
    
    static {
    	String protectSession = System.getProperty(SESSIONFIXATION);
    	if (protectSession != null && protectSession.length() > 0) {
    		protectSessionFixation = Boolean.parseBoolean(protectSession); 
    	}
    }
    
    /**
     * All settings are read eagerly here, so a bad securejson or serverSideFormValidation value
     * makes construction itself throw; fContext must be non-null because setApplicationDefaults
     * reads and writes it.
     */
    public AppHelper(PageContext pageContext, Map settings, FusionContext fContext) {
        m_PageContext = pageContext;
        m_Settings = settings;
        this.fContext = fContext;        
        appMetaData = new Struct();
        setApplicationDefaults();
    }
    /**
     * Delegates to the three-argument constructor first, so the settings are already parsed when
     * appProxy is stored.
     */
    public AppHelper(PageContext pageContext, AppEventInvoker appProxy, Map settings, FusionContext fContext) {
    	this(pageContext, settings, fContext);
    	this.appProxy = appProxy;
    }
    
    public AppEventInvoker getAppProxy() {
    	return appProxy;
    }
    
    public Scope getAppScope() {
    	return m_ApplicationScope;
    }

    protected String getDomain()
    {
        String domainname=null;
        if ( m_SetDomainCookies)
        {
            String serverName=m_PageContext.getRequest().getServerName();
            int startPos;
            int lastPos;
            if ( IPAddressUtils.validateIPAdress(serverName) )
                return null;
            startPos=serverName.indexOf('.');
            lastPos=serverName.lastIndexOf('.');
            
            if ( startPos!=-1 && lastPos != serverName.length()-1
                    && startPos!=0)
            {
                if (startPos==lastPos)
                    domainname=serverName;
                else
                    domainname=serverName.substring(startPos,serverName.length());
            }
        }
        return domainname;
    }
    

    /**
     * Order matters: the IDs are read first, the fixation check may then move them into
     * old_cfid/old_cftoken, and only a still-missing pair is replaced by freshly allocated IDs.
     */
    private void handleClientIDs() {
    	HttpServletRequest request=(HttpServletRequest)m_PageContext.getRequest();

    	getClientIDs(request);
    	
    	if (protectSessionFixation) {
    		checkIfSessionExists();
    	}

    	if (m_cfid == null || m_cftoken == null)
    		generateNewClientIDs(request);
    }

    /**
     * Precedence is form fields, then URL parameters, then cookies. Upper-case names are tried
     * first; if either of that pair is missing, both are re-read under the lower-case names.
     */
    private void getClientIDs(HttpServletRequest request)
    {
        FormScope fs = fContext.getFormScope();
        final UrlScope us = (UrlScope) fContext.hiddenScope.get("URL");
        
        if ( fs!=null )
        {
            m_cfid = (String)fs.get( "CFID" );
            m_cftoken =(String)fs.get( "CFTOKEN" );
            if (m_cfid==null || m_cftoken==null)
            {
                m_cfid = (String)fs.get( "cfid" );
                m_cftoken =(String)fs.get( "cftoken" );
            }
        }
        // Recorded before the URL lookup, so this flag reflects only the form fields.
        m_IsClientIdFromForm=(m_cfid!= null && m_cftoken!= null);
        
        // The URL is consulted only when the form supplied neither value; a form carrying just one
        // of the two suppresses the URL lookup.
        if (m_cfid==null && m_cftoken==null && us!=null)
        {
            m_cfid = (String)us.get( "CFID" );
            m_cftoken =(String)us.get( "CFTOKEN" );
            if (m_cfid==null || m_cftoken==null)
            {
                m_cfid = (String)us.get( "cfid" );
                m_cftoken =(String)us.get( "cftoken" );
            }
            
            // With fixation protection off, the session check for URL-supplied IDs happens here;
            // with it on, handleClientIDs does it later through checkIfSessionExists for IDs from
            // any source.
            if (!protectSessionFixation) {
            	checkIfOldSessionExists();
            }
        }
      
        m_IsClientIdFromUrl=(m_cfid!= null && m_cftoken!= null);

        // PageContext.findAttribute searches the page, request, session and application
        // attributes; generateNewClientIDs stores CFCookie objects under these names, hence the
        // toString calls below.
        Object oCfid=m_PageContext.findAttribute("COOKIE.CFID");
        Object oCftoken=m_PageContext.findAttribute("COOKIE.CFTOKEN");
        // When the IDs did not come from the URL, cookie attributes override any form values, and
        // raw request cookies are read only if a value is still missing.
        if (m_IsClientIdFromUrl==false) {
            if (oCfid!=null && oCftoken!=null)
            {
                m_cfid=oCfid.toString();
                m_cftoken=oCftoken.toString();
            }
        
            if (m_cfid==null || m_cftoken==null) {
                
                Cookie[] cookies = request.getCookies();
                
                if ( cookies != null ) {
                    boolean cfidFound = false;
                    boolean cfTokenFound = false;
                    // Cookie names match case-insensitively and values are URL-decoded and passed
                    // through validateCookieValue; the first valid cookie per name wins, and an
                    // invalid one leaves the search open for a later cookie of the same name.
                    for (int i=0; i < cookies.length; ++i) {
                        //if CFID is not defined in the client keyset, set it up.
                        if (cookies[i].getName ().equalsIgnoreCase(CFID) && !cfidFound) {
                            String value = URLDecoder.decode(cookies[i].getValue());
                            value = validateCookieValue(value, true);
                            if (isValidCFID(value)) {
                                m_cfid = value;
                            }
                            if (m_cfid != null) {
                                cfidFound = true;
                            }
                        }
                        //if CFTOKEN is not defined in the client keyset, set it up.
                        if (cookies [i].getName ().equalsIgnoreCase(CFTOKEN) && !cfTokenFound) {
                            String value = URLDecoder.decode(cookies[i].getValue());
                            value = validateCookieValue(value, true);
                            if (isValidCFTOKEN(value)) {
                                m_cftoken = value;
                            }
                            if (m_cftoken != null) {
                                cfTokenFound = true;
                            }
                        }

                        if (cfidFound && cfTokenFound) {
                            break;
                        }
                    }
                }
            }
        } else if (m_cfid!=null && m_cfid.equals(oCfid) && m_cftoken!=null && m_cftoken.equals(oCftoken))
            m_IsClientIdFromUrl=false;
        // Both values are trimmed and then validated as a pair; if either fails, both are cleared
        // so handleClientIDs allocates a new pair.
        if (m_cfid!=null) m_cfid = m_cfid.trim();
        if (m_cftoken!=null) m_cftoken = m_cftoken.trim();
        if (m_cfid!=null && m_cftoken!=null && !validateIDs(m_cfid,m_cftoken)) {
            m_cfid=null;
            m_cftoken=null;
        }
    }    
    
    /**
     * This method validate and strip Cookie value as per addDomainHashToCookie system property
     *  Z is domain hash prefix in cookie
     */
    protected String validateCookieValue (String cookieValue, boolean stripDomainHash) {
    	String domain;
    	if(this.m_SetDomainCookies && ((domain = getDomain()) != null)) {
    		if (addDomainHashToCookie) {
    			if(cookieValue.startsWith("Z") && domain != null) {
    				String domainHashStart = getDomainHash(domain);
    				int cookieRealValueStart = domainHashStart.length();
    				if(cookieValue.startsWith(domainHashStart) && cookieValue.length() > cookieRealValueStart) {
	    				return stripDomainHash?cookieValue.substring(cookieRealValueStart):cookieValue;
    				} 
    			}
    		} else  {
    			return cookieValue;
    		}
    		return null;
    	}
    	if(cookieValue.startsWith("Z")) return null;
    	return cookieValue;
    }
    
    /**
     * Prefix is "Z", then the domain hash, then "-"; validateCookieValue and prepareDomainCookie
     * both use it, so the two stay consistent.
     */
    private String getDomainHash (String domain) {
    	StringBuilder domainHashBuilder = new StringBuilder();
    	domainHashBuilder.append("Z");
    	domainHashBuilder.append(getAndCreateDomainHash(domain));		
    	domainHashBuilder.append("-");
    	return domainHashBuilder.toString();
    	
    }
	
    /**
     * Double-checked lookup: the unlocked get handles the common hit, and the second get under the
     * lock keeps two threads from hashing and storing the same domain twice. The SHA-256 hash is
     * converted to base 36 before caching.
     */
    private static String getAndCreateDomainHash(String domainName) {
		String domainHash = null;
		try {
			domainHash = domainHashes.get(domainName);
			if (null == domainHash) { // double-checked under a lock on the shared map
				synchronized (domainHashes) {
					domainHash = domainHashes.get(domainName);
					if (null == domainHash) {
						domainHash = SecurityUtils.hash(domainName, "SHA-256", null, null);
						domainHash = Utils.toBase36(domainHash);
						domainHashes.put(domainName, domainHash);
					}
				}
			}
		} catch (IOException e) {
		}
		// Returns null if SecurityUtils.hash throws IOException, since the exception is swallowed.
		return domainHash;
	}




/**
 * Prepends the domain hash prefix when hashing is on, the value is not blank and getDomain finds a
 * domain. With checkBeforeDomainHashInsert true, a value already starting with the prefix is
 * returned as is, so the prefix is never doubled.
 */
protected String prepareDomainCookie(String value, boolean checkBeforeDomainHashInsert)
    {
    	if(addDomainHashToCookie && StringUtils.isNotBlank(value))
    	{
	    	String domain = getDomain();
	    	if(domain != null)
	    	{
		    	String domainHash = this.getDomainHash(domain);
		    	if(!checkBeforeDomainHashInsert || !value.startsWith(domainHash))
		    		return domainHash.concat(value);	    		
	    	}
    	}
    	return value;
    }

	/**
	 * Both must pass; the pair is accepted or rejected as a whole.
	 */
	private static boolean validateIDs(String CFID,String CFTOKEN)
    {
        return isValidCFID(CFID) && isValidCFTOKEN(CFTOKEN);
    }

	/**
	 * Accepts only non-empty strings made entirely of digits, e.g. "1234" passes while "12a4" and
	 * "" fail; Character.isDigit also admits non-ASCII digits.
	 */
	static boolean isValidCFID(String CFID)
    {
        if (CFID==null || CFID.length()==0)
            return false;
        for (int i=0; i<CFID.length(); i++)
        {
            char c=CFID.charAt(i);
            if (!Character.isDigit(c))
                return false;
        }
        return true;
    }

	/**
	 * Requires at least 8 characters, each a Java identifier part (letters, digits, '_', '$' and
	 * similar) or '-' or '%'; "abc-1234" passes, "abc 1234" fails on the space and "abc123" is too
	 * short.
	 */
	static boolean isValidCFTOKEN(String CFTOKEN)
	{
		if ((CFTOKEN==null) || (CFTOKEN.length() < 8))
        {
			return false;
        }
		for (int i=0; i<CFTOKEN.length(); i++)
        {
			char c=CFTOKEN.charAt(i);
			if ((c!='-') && (c!='%') && !Character.isJavaIdentifierPart(c))
            {
				return false;
            }
        }
		return true;
	} 
        
	
	/**
	 * Applies only to classic sessions; URL IDs with no live session are moved into
	 * old_cfid/old_cftoken and cleared, so new IDs are allocated and setupClientScope later moves
	 * the old client data across.
	 */
	private void checkIfOldSessionExists() {
		if(m_cfid != null && m_cftoken != null && m_SessionManagement && !runtime.useJ2eeSession()) {
			if(SessionTracker.getSession(m_ApplicationName, m_cfid, m_cftoken) == null) {
				old_cfid = m_cfid;
	    		old_cftoken = m_cftoken;
		        m_cfid=null;
		        m_cftoken=null;
			}
		}
	}
	
	/**
	 * IDs from the form are kept if SessionTracker.getSession finds a session; IDs from any source
	 * are kept if sessionExists reports one. Anything else is moved into old_cfid/old_cftoken and
	 * cleared.
	 */
	private void checkIfSessionExists() {
		
		if(m_cfid != null && m_cftoken != null && m_SessionManagement && !runtime.useJ2eeSession()) {
			
			boolean tokensInvalid = true;
			
			if(m_IsClientIdFromForm) {
				if(SessionTracker.getSession(m_ApplicationName, m_cfid, m_cftoken) != null)
					tokensInvalid = false;
			}

			if(SessionTracker.sessionExists(m_ApplicationName, m_cfid, m_cftoken)) {
				tokensInvalid = false;
			}
			
			if(tokensInvalid) {
	    		old_cfid = m_cfid;
	    		old_cftoken = m_cftoken;
	    		m_cfid = null;
	    		m_cftoken = null;
			}
			
		}
	}



	/**
	 * The CFID is the client service's numeric ID as a decimal string. Cookies are created only
	 * when client cookies are enabled and are stored as page attributes under the same names
	 * getClientIDs reads back.
	 */
	private void generateNewClientIDs(HttpServletRequest request)
    {
        int clientid = service.GetClientId((NeoPageContext) this.m_PageContext);
        m_cfid = Integer.toString(clientid);
        m_cftoken = service.GetCFTOKEN();
        if (m_SetClientCookies)
        {
            String path=request.getContextPath();
            // Forces a trailing slash on the cookie path: "" becomes "/" and "/app" becomes
            // "/app/".
            if (path.equals("") || !path.endsWith("/") ) 
                path=path+"/";
            String domain = getDomain();
            CFCookie cfidCookie=new CFCookie(CFID, m_cfid, domain);
            CFCookie cftokenCookie=new CFCookie(CFTOKEN, m_cftoken, domain);
            cfidCookie.setPath(path);
            cftokenCookie.setPath(path);
            m_PageContext.setAttribute("COOKIE.CFID",cfidCookie);
            m_PageContext.setAttribute("COOKIE.CFTOKEN",cftokenCookie);
 
        }
    }

    /**
     * The application name is set on fContext before the enabled check, so it is recorded even
     * when the no-op scope is returned.
     */
    public Scope connectApplication()
    {
        fContext.setApplicationName(m_ApplicationName);
        if ( !runtime.isApplicationEnabled() )
        {
            FusionContext.SymTab_setApplicationScope(NoOperAppScope);
            return(NoOperAppScope);
        }

        m_ApplicationScope = ApplicationScopeTracker.getApplicationScope(m_ApplicationName);

        ServletContext context = FusionContext.getCurrent().getServletContext(); 
        // Double-checked creation under a lock on ApplicationScopeTracker.class, so concurrent
        // first requests for the same name share one scope.
        if (m_ApplicationScope == null) {
            synchronized(ApplicationScopeTracker.class) {
                m_ApplicationScope = ApplicationScopeTracker.getApplicationScope(m_ApplicationName);
                if (m_ApplicationScope == null) {
                    m_ApplicationScope = ApplicationScopeTracker.createApplication(m_ApplicationName);
                }
            }

        }
        else if((context.getAttribute(m_ApplicationName) == null)
                &&((m_ApplicationName != null && m_ApplicationName.length() == 0)
                || ServiceFactory.getRuntimeService().isAllowAppVarInServContext()))
        {
            context.setAttribute(m_ApplicationName, m_ApplicationScope.getAttributeMap());
        }
        FusionContext.SymTab_setApplicationScope(m_ApplicationScope);
        return m_ApplicationScope;
    }

    /**
     * Login storage must be "session" or "cookie" in any case, and "session" also requires session
     * management; both checks run before the scope is changed.
     */
    public void applyAppSettings (ApplicationScope scope)
	{
        if (!m_LoginStorage.equalsIgnoreCase("session") &&
            !m_LoginStorage.equalsIgnoreCase("cookie"))
            throw new ApplicationTag.InvalidLoginStorage(m_LoginStorage);
        
        if (!m_SessionManagement &&
            m_LoginStorage.equalsIgnoreCase("session"))
            throw new ApplicationTag.SessionNotEnabled();
        

        scope.setApplicationSettings(m_Settings);
        overrideReqTimeout();

        // Custom tag paths are applied only when given as a String; other types are ignored.
        Object appCustomTagPaths = m_Settings.get("customtagpaths");
        if (appCustomTagPaths != null && appCustomTagPaths instanceof String) {
        	scope.setApplicationCustomTagPaths((String)appCustomTagPaths);
        }
        scope.setLastAccess();        
        // An explicit timeout is capped at the runtime maximum, e.g. 200 against a maximum of 100
        // gives 100; without one the runtime default applies.
        if ( m_ApplicationTimeOutSet)
        {
            if (m_ApplicationTimeOut>runtime.getApplicationMaxTimeout())
                scope.SetMaxInactiveInterval(runtime.getApplicationMaxTimeout());
            else
                scope.SetMaxInactiveInterval(m_ApplicationTimeOut);
        }
        else
            scope.SetMaxInactiveInterval(runtime.getApplicationTimeout());
        scope.setStoreloginCredentialInSession(
        		m_LoginStorage.equalsIgnoreCase("session") ? true : false);
	}

    /**
     * Throws only for an unnamed application (null or whitespace name) whose MAPPINGS struct
     * contains the "/CFIDE" key; named applications are not checked.
     */
    public void validateMappings() {
    	if(m_ApplicationName == null || m_ApplicationName.trim().length() == 0) {
    		Object mappings = m_Settings.get(MAPPINGS);
    		if(mappings instanceof Struct) {
    			Struct obj = (Struct)mappings;
    			if(obj.get("/CFIDE") != null) {
    				throw new UnnamedApplicationMappingNotAllowed();
    			}
    		}
    	}
    }

    /**
     * Applied only when a timeout setting exists; Cast._long converts it before it reaches
     * RequestMonitor.
     */
    public void overrideReqTimeout() {
    	if(m_Settings.get("timeout") != null) {
    		long timeout = Cast._long(m_Settings.get("timeout"));
    		RequestMonitor.overrideRequestTimeout(timeout);
    	}
    }
    
    /**
     * With client management on, a missing storage falls back to the default DSN; still null
     * throws InvalidClientSettings, empty throws ClientStorageException, and cookie storage
     * without client cookies throws InvalidClientSettings.
     */
    private void applyClientSettings ()
	{
        if (m_ClientManagement)
        {
            if (m_ClientStorage==null)
                m_ClientStorage=service.GetDefaultDSN();

            if (m_ClientStorage==null)
                throw new InvalidClientSettings();

            if (m_ClientStorage.length()==0)
                throw new ClientStorageException();
            
            if ( m_ClientStorage.equalsIgnoreCase("cookie") &&
                 !m_SetClientCookies)
                throw new InvalidClientSettings();
        }
	}

    private void applySessionSettings()
    {
        if (m_SessionManagement && !runtime.isSessionEnabled())
            throw new ApplicationTag.SessionScopeDisabledException();
    }

    /**
     * These exceptions keep the offending setting value so the error can report it.
     */
    public static final class InvalidClientSettings extends ExpressionException
	{ }
    public static final class InvalidSecureJSONSetting extends ExpressionException	
	{ 
    	public Object secureJSONSetting;
    	public InvalidSecureJSONSetting(Object secureJSONSetting){
    		this.secureJSONSetting = secureJSONSetting;
    	}
	}
    public static final class InvalidServerSideFormValidationSetting extends ExpressionException	
	{ 
    	public Object serverSideFormValidation;
    	public InvalidServerSideFormValidationSetting(Object serverSideFormValidation){
    		this.serverSideFormValidation = serverSideFormValidation;
    	}
	}


    
    /**
     * Every setting follows the same pattern: read it, fall back to a default when absent, and
     * record the result in appMetaData. securejson, securejsonprefix, serverSideFormValidation,
     * scriptprotect and PASSARRAYBYREFERENCE are also written into fContext, so they affect the
     * rest of the request.
     */
    private void setApplicationDefaults()
    {
        Object obj;

        obj=m_Settings.get(APP_TIMEOUT_NAME);
        m_ApplicationTimeOut = obj==null?getDefaultApplicationTimeout():Cast._int(obj);
        m_ApplicationTimeOutSet=obj!=null?true:false;
        appMetaData.put("APPLICATIONTIMEOUT", new Integer(m_ApplicationTimeOut));

        obj=m_Settings.get(APP_NAME_NAME);
		// A missing name becomes the empty string, never null.
		m_ApplicationName 		=Cast._String(obj==null ?"":obj);	
		appMetaData.put("NAME", m_ApplicationName);

        obj=m_Settings.get(SESSION_MGMT_NAME);
        m_SessionManagement=obj==null?DefaultSessionMgmt:Cast._boolean(obj);
        appMetaData.put("SESSIONMANAGEMENT", new Boolean(m_SessionManagement));

        obj=m_Settings.get(SESSION_TIMEOUT_NAME);
        m_SessionTimeout=obj==null?getDefaultSessionTimeout():Cast._int(obj);
        m_SessionTimeoutSet=obj!=null?true:false;
        appMetaData.put("SESSIONTIMEOUT", new Integer(m_SessionTimeout));

        obj=m_Settings.get(DOMAIN_COOKIES_NAME);
        m_SetDomainCookies=obj==null?DefaultDomainCookies:Cast._boolean(obj);
        appMetaData.put("SETDOMAINCOOKIES", new Boolean(m_SetDomainCookies));

        obj=m_Settings.get(CLIENT_MGMT_NAME);
        m_ClientManagement=obj==null?DefaultClientMgmt:Cast._boolean(obj);
        appMetaData.put("CLIENTMANAGEMENT", new Boolean(m_ClientManagement));

        obj=m_Settings.get(CLIENT_STORAGE_NAME);
        m_ClientStorage=obj==null?getDefaultClientStorage():Cast._String(obj);
        appMetaData.put("CLIENTSTORAGE", m_ClientStorage);

        obj=m_Settings.get(CLIENT_COOKIES_NAME);
        m_SetClientCookies=obj==null?DefaultClientCookies:Cast._boolean(obj);
        appMetaData.put("SETCLIENTCOOKIES", new Boolean(m_SetClientCookies));

        obj=m_Settings.get(LOGIN_STORAGE_NAME);
        m_LoginStorage=obj==null?DefaultLoginStorage:Cast._String(obj);
        appMetaData.put("LOGINSTORAGE", m_LoginStorage);

        // An absent setting inherits the list already on fContext; a present one is parsed by
        // setupScriptProtect, which writes the result back to fContext.
        obj=m_Settings.get(SCRIPT_PROTECT_NAME);
        if ( obj!=null )
            setupScriptProtect(obj);
        else 
        	m_ScriptProtect = fContext.getScriptProtect();
        appMetaData.put("SCRIPTPROTECT", m_ScriptProtect);
        // Added for setting secureJson at application level
        obj = m_Settings.get(SECURE_JSON_NAME);
        // Any conversion failure becomes InvalidSecureJSONSetting carrying the raw value; absent,
        // the current fContext value is kept.
        try {
			m_isSecureJSON = (obj==null)?fContext.isSecureJSON():Cast._boolean(obj);
		} catch (Exception ex) {
			throw new InvalidSecureJSONSetting(obj);
		}
	    fContext.setSecureJSON(m_isSecureJSON);
  	  	appMetaData.put("SECUREJSON", new Boolean(m_isSecureJSON));
        
        obj = m_Settings.get("serverSideFormValidation");
        try {
			m_serverSideFormValidation = (obj==null)?fContext.isServerSideFormValidation():Cast._boolean(obj);
		} catch (Exception ex) {
			throw new InvalidServerSideFormValidationSetting(obj);
		}
        
	    fContext.setServerSideFormValidation(m_serverSideFormValidation);  // setting the enable server side form validation attribute to the FusionContext		    
  	  	appMetaData.put("SERVERSIDEFORMVALIDATION", new Boolean(m_serverSideFormValidation));
        
        obj = m_Settings.get(SECURE_JSON_PREFIX_NAME);
        m_secureJSONPrefix = (obj==null)?fContext.getSecureJSONPrefix():Cast._String(obj);
        fContext.setSecureJSONPrefix(m_secureJSONPrefix);
        appMetaData.put("SECUREJSONPREFIX", m_secureJSONPrefix);
        
        obj = m_Settings.get("compileextforinclude");
        appMetaData.put("COMPILEEXTFORINCLUDE", (String) ((obj == null) ? runtime.getCompileExtForInclude() : obj));
        
        // Defaults to true when the setting is absent.
        appMetaData.put("STRICTNUMBERVALIDATION", new Boolean((obj = m_Settings.get("STRICTNUMBERVALIDATION")) == null ? true : Cast._boolean(obj)));
       
        obj = m_Settings.get("PASSARRAYBYREFERENCE");
        // Autoboxing turns both branches into a Boolean, so the cast on the next line holds for
        // any value Cast._boolean accepts.
        obj = obj == null ? false : Cast._boolean(obj);
        fContext.setPassArrayByReference((Boolean)obj);
        appMetaData.put("PASSARRAYBYREFERENCE", obj);
    }
    
    /**
     * Returns null when the client scope service is unavailable, and setApplicationDefaults stores
     * that null as the storage.
     */
    static String getDefaultClientStorage()
    {
        try {return service.GetDefaultDSN();}
        catch ( ServiceFactory.ServiceNotAvailableException e ) {}
        return null;
    }

    static int getDefaultApplicationTimeout() 
	{
		return (int) runtime.getApplicationTimeout();
	}

	static int getDefaultSessionTimeout()
	{
		return (int) runtime.getSessionTimeout();
	}

    /**
     * Only String values are parsed: "all" gives FORM, URL, COOKIE and CGI; "none" gives an empty
     * list; otherwise a comma list is trimmed and filtered to those four names in any case, e.g.
     * "form, Url, foo" keeps "form" and "Url". If nothing survives, the list is empty. Any other
     * type passes the current field value on unchanged.
     */
    private void setupScriptProtect(Object obj)
    {
        if ( obj instanceof String )
        {
            String s = (String) obj;

            if ( s.equalsIgnoreCase("all") )
            {
               m_ScriptProtect = new ArrayList(4);
               m_ScriptProtect.add("FORM");
               m_ScriptProtect.add("URL");
               m_ScriptProtect.add("COOKIE");
               m_ScriptProtect.add("CGI");
            }
            else if ( s.equalsIgnoreCase("none") )
                m_ScriptProtect = Collections.EMPTY_LIST;
            else
            {
                StringTokenizer st = new StringTokenizer(s, ",");
                Array newScriptProtect = new Array();
                while ( st.hasMoreTokens() )
                {
                    String item = st.nextToken().trim();
                    if ( item.equalsIgnoreCase("FORM")
                         || item.equalsIgnoreCase("URL")
                         || item.equalsIgnoreCase("COOKIE")
                         || item.equalsIgnoreCase("CGI") )
                        newScriptProtect.add(item);
                }
                if ( newScriptProtect.size() == 0 )
                    this.m_ScriptProtect = Collections.EMPTY_LIST;
                else
                    this.m_ScriptProtect = newScriptProtect;
                }
        }
       
        fContext.setScriptProtect(m_ScriptProtect);
    }
           
	static String getScriptProtectList() {
	   
        return  ServiceFactory.getRuntimeService().getScriptProtect();
	}
	
    public static final class ScriptProtectReplaceException extends ExpressionException
    {
        public String scope;

        public ScriptProtectReplaceException(String scope)
		{
            this.scope = scope;
		}
    }

    /**
     * Event gateway requests take their IDs from the event: the originator ID as CFID and the
     * gateway type and ID joined by '_' as CFTOKEN. With client management off, the no-op client
     * scope is installed and returned.
     */
    public Scope setupClientScope()
    {
        Scope o = NoOperClientScope;
    	EventContext ectxt = fContext.getEventContext();
        if ( ectxt != null )
        {
        	m_cfid = ectxt.originatorID;
        	m_cftoken = ectxt.gwType + '_' + ectxt.gwID;
        }
        if ( m_ClientManagement )
        {
            // A named storage must be a DSN the client service accepts; a null storage skips this
            // check and is left out of the persistence properties.
            if ( m_ClientStorage != null && !service.IsValidDSN(m_ClientStorage) )
			{
                throw new InvalidClientStorageException(m_ClientStorage);
			}

            Properties persistSettings = new Properties();
            if ( m_ClientStorage != null ) {
            	persistSettings.setProperty("clientstorage", m_ClientStorage);
            }
            // Pending old IDs from a non-event request mean the client data must be moved under
            // the new key rather than loaded fresh.
            if(ectxt == null && old_cfid != null && old_cftoken != null) {
            	updateClientStore(persistSettings);
            } else {
            	m_ClientScope=service.GetClientScope((NeoPageContext)m_PageContext,new ClientScopeKey(m_cfid,m_ApplicationName,m_cftoken), persistSettings, null, null);
            }
            m_ClientScope.setIsClientIdFromUrl(m_IsClientIdFromUrl);
            if (m_SetDomainCookies)
            	m_ClientScope.setUseDomainCookies(getDomain());
            FusionContext.SymTab_setClientScope(m_ClientScope);
            o = m_ClientScope;
        }
        else
            FusionContext.SymTab_setClientScope(NoOperClientScope);
         
        return (Scope)o;    
    }
    
    //invalidate the previous client scope
    private void updateClientStore(Properties persistSettings) {
    	m_ClientScope=service.GetClientScope((NeoPageContext)m_PageContext,new ClientScopeKey(old_cfid,m_ApplicationName,old_cftoken), persistSettings, m_cfid, m_cftoken);
        m_ClientScope.getKey();
        
        m_ClientScope.bind("cfid",m_cfid);
        m_ClientScope.bind("cftoken",m_cftoken);

        computeURLToken();
        m_ClientScope.markDirty();
        
        queueCSKeyForRemoval();
        
        old_cfid = old_cftoken = null;
    }
    
    /**
     * Scans the shared removal list under its lock; an entry matching the old IDs, application
     * name and storage (ignoring case) has its time to live extended instead of gaining a
     * duplicate. If there is no match, or the scan throws, a new entry for the old key is
     * appended.
     */
    private void queueCSKeyForRemoval () {
    	try {
    		boolean oldMatchFound = false;
			synchronized(ClientScopeService.removableClientScopeKeys) {
			 	ListIterator<ClientScopeKeyWrapper> listIterator = ClientScopeService.removableClientScopeKeys.listIterator();
			 	while(listIterator.hasNext()) {
			 		ClientScopeKeyWrapper removableCSKey = listIterator.next();
			 		ClientScopeKey csk = removableCSKey.getClientScopeKey();
			 		
			 		// if an entry for old_cfid and old_cftoken exists in removalCSKeyQueue then extend its 'time to live' discarding the current key. 
			 		if(	csk.mCFID.equalsIgnoreCase(old_cfid) && 
			 			csk.mCFToken.equalsIgnoreCase(old_cftoken) && 
			 			csk.mApplicationName.equalsIgnoreCase(m_ApplicationName) && 
			 			removableCSKey.getClientStorage().equalsIgnoreCase(m_ClientStorage)) {
			 			oldMatchFound = true;
			 			removableCSKey.updateTimeToLive();
			 			break;
			 		}
			 	}
		    }
			 
			if(!oldMatchFound)
				ClientScopeService.removableClientScopeKeys.add(new ClientScopeKeyWrapper(new ClientScopeKey(old_cfid,m_ApplicationName,old_cftoken), m_ClientStorage)); 

    	} catch (Exception e) {
    		ClientScopeService.removableClientScopeKeys.add(new ClientScopeKeyWrapper(new ClientScopeKey(old_cfid,m_ApplicationName,old_cftoken), m_ClientStorage));
    	}
    }
    
    /**
     * An explicit timeout of 0 cleans up the tracked session and assigns no scope. Otherwise an
     * existing session is reused or a new one is created, stamped with the client IP and, for app
     * "shop", cfid "100" and cftoken "abcd1234", the sessionid "SHOP_100_abcd1234", and then
     * registered with the tracker.
     */
    private void setupClassicSessionScope()
    {
    	if ( m_SessionTimeoutSet && (m_SessionTimeout==0) ) {
    		SessionTracker.cleanUp(m_ApplicationName, m_cfid, m_cftoken);
    	} else {
    		m_SessionScope = SessionTracker.getSession(m_ApplicationName, m_cfid, m_cftoken);
    		
    		if (m_SessionScope == null) {
    			m_SessionScope = SessionTracker.createSession(m_ApplicationName, m_cfid, m_cftoken);
    			m_SessionScope.setClientIp(this.m_PageContext.getRequest().getRemoteAddr());
    			if(!m_SessionTimeoutSet) {
    				long sessionTimeout = runtime.getSessionTimeout();  
    				// takes care of Application.cfc and no sessiontimeout case.
    				m_SessionScope.SetMaxInactiveInterval(sessionTimeout); 
              }
    			m_SessionScope.put("cfid",m_cfid);
    			m_SessionScope.put("cftoken",m_cftoken);
    			m_SessionScope.put("sessionid", m_ApplicationName.toUpperCase()+'_'+m_cfid+'_'+m_cftoken);
    			SessionTracker.setSessionScope(m_ApplicationName, SessionTracker.getSessionKey(m_cfid, m_cftoken), m_SessionScope);
    		}
    		
    		// An explicit timeout is re-applied on every request, capped at the runtime maximum; a
    		// new session without one gets the runtime default above.
    		if (m_SessionTimeoutSet) {
    			if (m_SessionTimeout>runtime.getSessionMaxTimeout())
    				m_SessionScope.SetMaxInactiveInterval(runtime.getSessionMaxTimeout());
    			else
    				m_SessionScope.SetMaxInactiveInterval(m_SessionTimeout);
    		}
    		m_SessionScope.setLastAccess();
    		m_SessionScope.setIsIdFromURL(m_IsClientIdFromUrl);
    		FusionContext.getCurrent().setCurrentSession(m_SessionScope);
    	}
    }
     
   
    
    /**
     * Uses the servlet container's session, created if needed; the no-op scope is never used here,
     * and a null HttpSession falls back to the classic path.
     */
    private void setupJ2eeSessionScope()
    {
        HttpServletRequest request=(HttpServletRequest)m_PageContext.getRequest();

        HttpSession session=request.getSession(true);
        
        if ( session == null ) {
        	setupClassicSessionScope();
        	return;
        }

        // A timeout of 0 cleans up this application's data in the container session and leaves the
        // scope unset.
        if ( m_SessionTimeoutSet && (m_SessionTimeout==0) ) {
        	SessionTracker.cleanUp(session, m_ApplicationName);
        } else {
        	m_SessionScope = (SessionScope)SessionTracker.getSession(session, m_ApplicationName);
        	if ( m_SessionScope == null ) {
        		m_SessionScope = SessionTracker.createSession(session, m_ApplicationName);
        		m_SessionScope.setClientIp(request.getRemoteAddr());
        	} else { 

        		// An existing scope is re-pointed at this request's HttpSession object, whichever
        		// of the two session scope types it is.
        		if(((Object) m_SessionScope) instanceof J2eeSessionScope) {
        			((J2eeSessionScope)(Object)m_SessionScope).setHttpServletSession(session);
        		} else if (m_SessionScope instanceof NoNameJ2eeSessionScope) {
        			((NoNameJ2eeSessionScope)m_SessionScope).setHttpServletSession(session);
        		}
        	}

        	// Unlike the classic path, the timeout is set on every request, either the capped
        	// explicit value or the runtime default.
        	if ( m_SessionTimeoutSet) {
        		if (m_SessionTimeout>runtime.getSessionMaxTimeout())
        			m_SessionScope.SetMaxInactiveInterval(runtime.getSessionMaxTimeout());
        		else
        			m_SessionScope.SetMaxInactiveInterval(m_SessionTimeout);
        	} else {
        		long sessionTimeout = runtime.getSessionTimeout();		
        		m_SessionScope.SetMaxInactiveInterval(sessionTimeout); 	 
        	}
        	m_SessionScope.put("sessionid", session.getId());
        	// Kept so computeURLToken can append jsessionid to the URL token.
        	m_Jsessionid = session.getId();
        	m_SessionScope.setLastAccess();
        	m_SessionScope.setIsIdFromURL(request.isRequestedSessionIdFromURL());
        }
    }

    /**
     * Event requests key their session on the event's session ID alone. Without session management
     * or an ID, and when the timeout is explicitly 0, the no-op scope is returned; in the 0 case
     * it is not installed in the symbol table. A new session gets the sessionid "APP_" plus the
     * event ID, e.g. "SHOP_42".
     */
    private Scope setupEventSessionScope (EventContext eventContext)
	{
        String eventSessionid = eventContext.sessionId;

        if ( m_SessionManagement && (eventSessionid != null) )
		{
            if (m_SessionTimeoutSet && (m_SessionTimeout == 0))
            {
                SessionTracker.cleanUp(m_ApplicationName, eventSessionid);
                return NoOperSessionScope;
            }
            else
            {
                m_SessionScope = SessionTracker.getSession(m_ApplicationName, eventSessionid);

                if ( m_SessionScope == null )
                {
                    m_SessionScope = SessionTracker.createSession(m_ApplicationName, eventSessionid);

                    // Timeouts are set only when the session is created; a reused event session
                    // keeps its earlier interval.
                    if ( m_SessionTimeoutSet )
                    {
                        if (m_SessionTimeout>runtime.getSessionMaxTimeout())
                            m_SessionScope.SetMaxInactiveInterval(runtime.getSessionMaxTimeout());
                        else
                            m_SessionScope.SetMaxInactiveInterval(m_SessionTimeout);
                    }
                    else {
                		long sessionTimeout = runtime.getSessionTimeout();		
                		m_SessionScope.SetMaxInactiveInterval(sessionTimeout); 	 
                    }
                    m_SessionScope.put("sessionid", m_ApplicationName.toUpperCase()+'_'+eventSessionid);
                }

                m_SessionScope.setLastAccess();
                m_SessionScope.setIsIdFromURL(m_IsClientIdFromUrl);
                FusionContext.SymTab_setSessionScope(m_SessionScope);
            }
		}
		else
		{
            FusionContext.SymTab_setSessionScope(NoOperSessionScope);
            return NoOperSessionScope;
		}

		return m_SessionScope;
	}

    /**
     * Precedence is scheduler event, then gateway event, then normal session management; scheduler
     * requests always get the no-op session scope.
     */
    public Scope setupSessionScope()
    {
         Scope o = NoOperSessionScope;
         EventContext ectxt = (EventContext)fContext.getEventContext();

         if ( fContext.isSchedulerEvent() )
         {
             FusionContext.SymTab_setSessionScope(NoOperSessionScope);
         }
         else if ( ectxt != null )
         {
             o = setupEventSessionScope(ectxt);
         }
		
         else if ( m_SessionManagement )
         {
            if ( runtime.useJ2eeSession())
                setupJ2eeSessionScope();
            else
                setupClassicSessionScope();
            FusionContext.SymTab_setSessionScope(m_SessionScope);
            o = m_SessionScope;
         }
         else
            FusionContext.SymTab_setSessionScope(NoOperSessionScope);


         return o;
    }




    
    /**
     * Example: cfid "100", cftoken "abcd1234" and jsessionid "xyz" give
     * "CFID=100&CFTOKEN=abcd1234&jsessionid=xyz"; with only a jsessionid it is "jsessionid=xyz",
     * and with neither the token is empty. It is written only into scopes already set up, so it
     * must run after setupClientScope and setupSessionScope.
     */
    public final void computeURLToken() {
        if (m_ClientManagement || m_SessionManagement) {
            final StringBuffer urltokenbuf = new StringBuffer();
            boolean cfid_cftoken_present = false;
            
            if ((m_cfid != null) && (m_cftoken != null)) {
                cfid_cftoken_present = true;
                
                urltokenbuf.append(CFID + '=');
                urltokenbuf.append( m_cfid);
                urltokenbuf.append('&');
                urltokenbuf.append(CFTOKEN + '=');
                urltokenbuf.append(m_cftoken);
            }
            
            if (m_Jsessionid != null) {
                if (cfid_cftoken_present)
                    urltokenbuf.append('&');
                
                urltokenbuf.append("jsessionid=").append(m_Jsessionid);
            }
            
            final String m_URLToken = urltokenbuf.toString();
            if (m_SessionScope != null)
                m_SessionScope.put("urltoken", m_URLToken);
            
            if (m_ClientScope != null)
                m_ClientScope.put("urltoken", m_URLToken);
            
        }
    }
    
    /**
     * An application scope whose max inactive interval is 0 is cleaned up first. Settings are
     * validated before any IDs are read or allocated, and event requests skip ID handling because
     * setupClientScope takes their IDs from the event.
     */
    public void ValidateClientAndSession() {
        if (m_ApplicationScope != null &&
                m_ApplicationScope.getMaxInactiveInterval() == 0) {
            ApplicationScopeTracker.cleanUp(m_ApplicationScope);
        }
        applyClientSettings();
        applySessionSettings();
        if ((m_SessionManagement || m_ClientManagement) &&
            	(fContext.getEventContext() == null))
            handleClientIDs();       
    }
    
    /**
     * Returns null when there is no current context, application name, application scope or
     * settings map.
     */
    public static Object getApplicationSetting(String propertyName)
    {
    	Map appSettings = (Map) getApplicationSetting();
    	if(appSettings != null)
    	    return appSettings.get(propertyName);
        return null;
    }
    
    public static Object getApplicationSetting()
    {
    	FusionContext context = FusionContext.getCurrent();
		if (context == null) {
			return null;
		}
		String appName = context.getApplicationName();
		if(appName != null) {
			ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
			if(appScope != null) {
				Map appSettings = appScope.getApplicationSettingsMap();
				return appSettings;
			}
		}
		return null;
    }
    
    /**
     * An application scope supplies its own cache; otherwise a server-wide "QUERY" cache is
     * created once. It is assigned before setMaxQueryCount runs, so the nested getDefaultCache
     * calls there return it instead of creating another.
     */
    public static Cache getDefaultCache(ApplicationScope appScope)
    {
    	if (appScope != null) {
    		return appScope.getDefaultQueryCache();	
    	} 
    	
    	if (defaultQueryCache == null) {
            
            GenericCache cacheMgr = GenericCacheFactory.getCache();
            synchronized(cacheMgr) {
                defaultQueryCache = (Cache)cacheMgr.createCache("QUERY", "QUERY", null, null); 
            }
            setMaxQueryCount(-1 , true);
        }
    	return defaultQueryCache;
    }
    
    public static boolean useInternalQueryCache(ApplicationScope appScope)
    {
    	if (appScope != null) {
    		return appScope.useInternalQueryCache();	
    	}
    	
    	return isServerWideInternalQueryCacheEnabled(); 
    }
    
    public static boolean isServerWideInternalQueryCacheEnabled() {
        
    	RuntimeService runtimeService = ServiceFactory.getRuntimeService();
    	if(runtimeService != null) {
    		return runtimeService.isInternalCacheForQueryEnabled();
    	}
    	return false;
    }

    /**
     * Needs a current FusionContext. Resizing happens only when no default cache exists or
     * forceSet is true. With application-specific caching, -1 becomes 100 and a numeric
     * "querysize" in the app's "cache" settings overrides it, e.g. "250" gives 250 while a
     * non-number is ignored. Otherwise -1 takes the datasource service's maximum. A count still
     * negative at the end leaves the cache size unchanged.
     */
    public static void setMaxQueryCount(int count, boolean forceSet)
    {
    	String appName = FusionContext.getCurrent().getApplicationName();
    	ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName); 
    	if ((getDefaultCache(appScope) == null) || forceSet) {
    		GenericCache cacheMgr = GenericCacheFactory.getCache();
    		if ( cacheMgr.isApplicationSpecificCache() )
    		{
    			if ( count == -1 )
    				count = DEFAULT_MAX_CACHED_QUERY_COUNT; //allow defaulting to 100
    			if ( appName != null && !appName.equals("") && appScope != null)
    			{
    				Map settingsMap = appScope.getApplicationSettingsMap();
    				Map cacheSettings = (Map)settingsMap.get("cache");
    				if(cacheSettings != null)
    				{
    					String querySize = (String)cacheSettings.get("querysize");
    					if(querySize != null) {
    						 try {
							  count = Integer.parseInt(querySize);
    						 } catch (NumberFormatException ex) {}
    					}	                    		
                    } 
                }
            } 
    		else if ( count == -1 )
            {
    			ServiceFactory.getRuntimeService();
    			DataSourceService dsSvc = ServiceFactory.getDataSourceService();
    			if ( dsSvc != null ) 
    			{
    				count = dsSvc.getMaxQueryCount().intValue();
    			}                
            }
    		
    		if(count >= 0 && getDefaultCache(appScope) != null)
                getDefaultCache(appScope).getCacheConfiguration().setMaxElementsInMemory(count);
            
        }
    }
    
    /**
     * Merges the current application's settings into appMetaData, skipping the keys
     * setApplicationDefaults already recorded (exact-case match) and any function values. Returns
     * null when the current application has no settings map.
     */
    public Struct getApplicationMetaData() {
    	Map appSettings = (Map)getApplicationSetting();
    	String appName = FusionContext.getCurrent().getApplicationName();
    	ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName); 
    	ApplicationSettings applicationSettings = null;
    	if(appScope != null)
    	    applicationSettings = appScope.getApplicationSettings();

    	if(appSettings != null) {
    		Object obj = null;
    		Map synchronizedMap = Collections.synchronizedMap(appSettings);
    		Iterator itr = synchronizedMap.keySet().iterator();
    		while(itr.hasNext()) {
    			String key = (String)itr.next();
    			if(!key.equals(APP_TIMEOUT_NAME) && !key.equals(SESSION_MGMT_NAME) &&
    					!key.equals(SESSION_TIMEOUT_NAME) && !key.equals(DOMAIN_COOKIES_NAME) &&
    					!key.equals(CLIENT_MGMT_NAME) && !key.equals(CLIENT_STORAGE_NAME) &&
    					!key.equals(CLIENT_COOKIES_NAME) && !key.equals(LOGIN_STORAGE_NAME) &&
    					!key.equals(APP_NAME_NAME) && !key.equals(SECURE_JSON_NAME)&&
    					!key.equals(SECURE_JSON_PREFIX_NAME) && !key.equals("serverSideFormValidation")) {
    				// The nested inmemoryfilesystem map from the settings is updated in place with
    				// the effective enabled flag and size before being stored.
    				if(key.equalsIgnoreCase("inmemoryfilesystem")) {
    					Map inmemoryfilesystem = (Map)appSettings.get(key);
    					if(applicationSettings != null) {
							inmemoryfilesystem.put("enabled", new Boolean(applicationSettings.isInMemoryEnabled()));
							inmemoryfilesystem.put("size", new Integer(applicationSettings.getInMemorySize()));
    					}
    					appMetaData.put(key, inmemoryfilesystem);
    				} else if(key.equalsIgnoreCase("SESSIONCOOKIE")) {
    					if(applicationSettings != null) {
	    					Map sessioncookie = new Struct();
	    					sessioncookie.put("HTTPONLY",new Boolean(applicationSettings.isHttpOnlySessionCookie()));
	    					sessioncookie.put("SECURE",new Boolean(applicationSettings.isSecureSessionCookie()));
	    					sessioncookie.put("TIMEOUT",new Integer(applicationSettings.getSessionCookieTimeout()));
	    					String domain = applicationSettings.getSessionCookieDomain();
	    					if(domain != null && !"".equalsIgnoreCase(domain))
	    						sessioncookie.put("DOMAIN", domain); 
	    					sessioncookie.put("DISABLEUPDATE",new Boolean(applicationSettings.isSessionCookieUpdateDisabled()));
	    					appMetaData.put(key, sessioncookie);
    					}
    				} else if(key.equalsIgnoreCase("AUTHCOOKIE")) {
    					if(applicationSettings != null) {
	    					Map authcookie = new Struct(); 
							authcookie.put("TIMEOUT",new Integer(applicationSettings.getAuthCookieTimeout()));
							authcookie.put("DISABLEUPDATE",new Boolean(applicationSettings.isAuthCookieUpdateDisabled()));
							appMetaData.put(key, authcookie);
    					}
    				} else if(key.equalsIgnoreCase("scriptprotect")) {
    					// Reads the value already in appMetaData for this key, and reports a
    					// missing or empty list as "none".
    					obj = appMetaData.get(key);
    					if(obj == null || obj.equals(Collections.EMPTY_LIST)) {
    						obj = "none";
    					}
						appMetaData.put(key, obj);
    				} else {
    					obj = appSettings.get(key);
    					if(!(obj instanceof UDFMethod))
    						appMetaData.put(key,obj );
    				}
    			}
    		}
    		return appMetaData;
    	}
        return null;
    }
    
    /**
     * For each scope name in the context's script-protect list, finds the built-in scope by
     * upper-case name and replaces every String value that crossSiteProtectString changes.
     * Non-String values and CgiScope instances are left alone; a scope that refuses put raises
     * ScriptProtectReplaceException naming that scope.
     */
    public static void protectScopes(FusionContext context) {

		List scriptProtectList = (List) context.getScriptProtect();
		if (null != scriptProtectList){

			for (int i =0; i < scriptProtectList.size();i++)
			{
					try {
							Scope scope = (Scope) context.pageContext.SymTab_findBuiltinScope(((String)scriptProtectList.get(i)).toUpperCase());
							if (null != scope && !(((Object) scope) instanceof CgiScope)){
								Set keySet = scope.keySet();
								Iterator keys = keySet.iterator();
								while (keys.hasNext()){
									Object key = keys.next();
									Object value = scope.get(key);
									if (value instanceof String){
										String origValue = (String) value;
										value = ServiceFactory.getSecurityService().crossSiteProtectString(origValue);
										if (!origValue.equals(value))
											scope.put(key, value.toString());
									}
								}
							}
					} catch (UnsupportedOperationException ex) {
						throw new ScriptProtectReplaceException(scriptProtectList.get(i).toString());
					}
			}

			}
	}



 /**
  * Gives the current session new IDs while keeping its data. Event requests only log and return;
  * without session management it logs and throws.
  */
 public void sessionRotate () {
	 
	 EventContext ectxt = fContext.getEventContext();
     if(ectxt != null) {
    	 CFLogs.APPLICATION_LOG.info(RB.getString(this, "SessionRotateNoOp"));
    	 return;
     } 
        
	 if (!m_SessionManagement) {
		 
 		 
		 /*
		  * Session management is not enabled. Hence throw an exception.
		  */
		 CFLogs.APPLICATION_LOG.info(RB.getString(this, "SessionRotateFailure"));
    	throw new SecurityUtils.SessionManipulationException();
    }
        
    if (m_SessionManagement) {
    	HttpServletRequest request = (HttpServletRequest)m_PageContext.getRequest();
    	SessionScope sessionScope = null;
    	boolean isJ2ee = runtime.useJ2eeSession();
    	String newTrackerKey = "";
    	String oldTrackerKey = "";
    	//First, generate new CFID and CFTOKEN
    	if ((m_cfid != null) && (m_cftoken != null))	{
    		old_cfid = m_cfid;
    		old_cftoken = m_cftoken;
    		m_cfid = null;
    		m_cftoken = null;
    		generateNewClientIDs ( request );
    	}
    	// On the container path the session data is copied out before CleanUp and restored onto
    	// the session returned by getSession(true); the new tracker key comes from that session's
    	// ID.
    	if(isJ2ee) {
    		HttpSession httpSession = request.getSession(false);
    		sessionScope = (SessionScope)SessionTracker.getSession(httpSession, m_ApplicationName);
    		if(sessionScope != null) {
    			oldTrackerKey = sessionScope.getTrackerSessionId();
    			HashMap<String, Object> attributes = sessionScope.getSessionData();
    			sessionScope.CleanUp();
    			HttpSession sess = request.getSession(true);
    			sessionScope.setSessionData(sess, attributes);
    			newTrackerKey = SessionTracker.getSessionTrackerId(m_ApplicationName, sess.getId());
    		}
    	} else {
        	// With external session storage the request's current session is used first; the
        	// lookup by old IDs is the fallback.
        	if (SessionTracker.isExternalSessionStorage){
        		sessionScope = (SessionScope) FusionContext.getCurrent().getCurrentSession();
        	}
        	if (sessionScope == null){
        		sessionScope = SessionTracker.getSession( m_ApplicationName, old_cfid , old_cftoken);
        	}
    		if (sessionScope != null)	{
    			oldTrackerKey = sessionScope.getTrackerSessionId();
    			if (!m_SessionTimeoutSet) {  // Application.cfc and no sessiontimeout
    				long sessionTimeout =  runtime.getSessionTimeout();		// takes care of Application.cfc and no sessiontimeout case.
    				sessionScope.SetMaxInactiveInterval(sessionTimeout);
    			}
    			// The session's stored cfid, cftoken and sessionid are overwritten with the new
    			// pair, and the new tracker key is computed from it.
    			sessionScope.put("cfid",m_cfid);
    			sessionScope.put("cftoken",m_cftoken);
    			sessionScope.put("sessionid", m_ApplicationName.toUpperCase()+'_'+m_cfid+'_'+m_cftoken);
    			newTrackerKey = SessionTracker.getSessionTrackerId (m_ApplicationName, m_cfid, m_cftoken);
    		}
    	}

		finishSessionRotate (request, sessionScope, oldTrackerKey, newTrackerKey );
    	CFLogs.APPLICATION_LOG.info(RB.getString(this, "SessionRotateSuccess"));
    }
}

 /**
  * Does nothing when no session was found. Otherwise the session is retagged, marked new and given
  * the request's IP, and the tracker entry is moved from the old key to the new one before the
  * scopes are rebuilt, so the lookup by new IDs in setupSessionScope finds the moved session.
  * setupClientScope also moves client data because old_cfid/old_cftoken are still set.
  */
 private void finishSessionRotate (HttpServletRequest request, SessionScope sessionScope, String oldTrackerKey, String newTrackerKey)	{
		if (sessionScope != null){
			sessionScope.setTrackerSessionId (newTrackerKey);
			sessionScope.setIsNew (true);
			sessionScope.setClientIp (request.getRemoteAddr());	// In the case of session rotation, the new IP should take precedence
			SessionTracker.updateSessionScope ( sessionScope.getAppName(), oldTrackerKey, newTrackerKey, m_cfid, m_cftoken, sessionScope );
			setupClientScope();
			setupSessionScope();
			computeURLToken();
		}
	}

protected boolean isSetDomainCookies(){
 	return m_SetDomainCookies;
 }

/**
 * Returns the explicit sessiontimeout setting or, when absent, the runtime default read at
 * construction.
 */
public int getSessionTimeout(){
 	return m_SessionTimeout;
 }
}
