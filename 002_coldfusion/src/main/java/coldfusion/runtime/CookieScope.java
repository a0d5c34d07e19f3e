/*
 * Exposes the request's cookies as a scope. Reads are served from a lazily loaded array of the
 * request's cookies, and writes update that array and also emit Set-Cookie output on the current
 * response. The array is filled on the first lookup, name listing or size call, and when an
 * application helper exists only the first valid CFID and CFTOKEN are kept. Binding accepts a
 * ready cookie, a struct of attributes or a plain value, and struct expiry values are turned into
 * a max age in seconds. Unbinding overwrites the entry with an empty cookie that expires at once
 * and sends it back to the client.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.tagext.net.CookieTag;
import coldfusion.tagext.net.ThreadRequestException;
import coldfusion.util.URLDecoder;
import coldfusion.util.URLEncoder;
import coldfusion.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public final class CookieScope extends Scope implements FlatScope 
{
    /**
     * CFID and CFTOKEN values that start with this marker carry a prefix ending at the first
     * separator, and getCookieValue strips that prefix.
     */
    public static final String DOMAIN_COOKIE_START = "Z";
    public static final String DOMAIN_HASH_SEPERATOR = "-";
    
	/**
	 * Null until first use, when initCookies fills it. findCookie, bindName, unbindName and
	 * CookieIterator share these indexes, so entries are only replaced or appended, never removed.
	 */
	private Cookie[] cookies;

	/**
	 * Only reports whether the helper accepts the value; the validated value the helper returns is
	 * discarded.
	 */
	private boolean setRealCookieValue(String cookieValue, AppHelper helper) {
		String realCookieValue = helper.validateCookieValue(cookieValue, true);	
		if (realCookieValue == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Example: "Zab-1234" becomes "1234". A value that starts with Z but has no "-", or that does
	 * not start with Z, is returned unchanged.
	 */
	protected String getCookieValue(String cookieValue) {
		if (cookieValue.startsWith(DOMAIN_COOKIE_START)) {
			int realCookieStart = cookieValue.indexOf(DOMAIN_HASH_SEPERATOR);
			if (realCookieStart != -1) {
				return cookieValue.substring(realCookieStart+1);
			}
		}
		
		return cookieValue;
	}
	
	/**
	 * Keeps at most one CFID and one CFTOKEN, the first of each that passes validation. Later
	 * duplicates and failing ones are dropped, and all other cookies pass through in their
	 * original order. Without an application helper the array is kept as given.
	 */
	private void removeInvalidCFCookies(Cookie[] cookies, FusionContext fc) {
		AppHelper helper = fc.getAppHelper();
		if (helper != null) {
			List<Cookie> cookiesList = new ArrayList<Cookie>();
			boolean cfidFound = false, cfTokenFound = false;
			
			for (Cookie cookie: cookies) {
				
				String cookieName = cookie.getName();
				
				if(cookieName.equalsIgnoreCase("CFID")) {
					
					if(cfidFound) {
						// we have already retrieved valid CFID . hence we can continue
						continue;
					}
					
					String cookieValue = cookie.getValue();
					
					// CFID is checked on its value with the domain prefix removed, while CFTOKEN
					// below is checked on its raw value.
					cfidFound = setRealCookieValue(cookieValue, helper) && 
						AppHelper.isValidCFID(getCookieValue(cookieValue));
					
					if(!cfidFound) {
						// this CFID failed validation
						continue;
					}
				}
				else if (cookieName.equalsIgnoreCase("CFTOKEN")) {
					
					if(cfTokenFound) {
						// we have already retrieved valid CFTOKEN . hence we can continue
						continue;
					}
					
					String cookieValue = cookie.getValue();
					
					cfTokenFound = setRealCookieValue(cookieValue, helper) &&
						AppHelper.isValidCFTOKEN(cookieValue);
					
					if(!cfTokenFound) {
						// this CFTOKEN failed validation
						continue;
					}
				}
				
				// add the cookie to list that has been validated
				cookiesList.add(cookie);
			}
			
			if(cookiesList.size() > 0) {
				this.cookies = cookiesList.toArray(new Cookie[cookiesList.size()]);
			}
			else {
				this.cookies = new Cookie[0];
			}
		}
		else {
			this.cookies = cookies;
		}
	}
	
	/**
	 * Reads the request cookies through the current context. With no context or no cookies the
	 * scope becomes an empty array, so later code can index it without null checks.
	 */
	private void initCookies() {
		FusionContext fc = FusionContext.getCurrent();
		if (fc != null) {
			cookies = fc.getRequest().getCookies();
		}
		
		if (cookies == null) {
			cookies = new Cookie[0];
		}
		else {
			removeInvalidCFCookies(cookies, fc);
		}
	}
	
	/**
	 * Case-insensitive linear search that returns the first matching index, or -1; it also
	 * triggers lazy loading.
	 */
	private int findCookie(String name) {
		if (cookies == null) {
			initCookies();
		}
		
		for (int i=0; i<cookies.length; i++) {
			if ((cookies[i] != null) &&
				cookies[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * A CFCookie is read through getActualValue and any other cookie through getValue; both are
	 * URL-decoded.
	 */
	protected String getActualValue(Cookie cookie) {
		if (cookie instanceof CFCookie) {
			return URLDecoder.decode(((CFCookie) cookie).getActualValue());
		}
		return URLDecoder.decode(cookie.getValue());
	}

	
	
	protected boolean isCFCookie(String name) {
		return name.equalsIgnoreCase("CFID") || name.equalsIgnoreCase("CFTOKEN");
	}
	
	protected String prepareDomainSafe(String value, FusionContext fcontext)	{
		AppHelper helper = fcontext.getAppHelper();
		if (helper != null) {
			value = helper.prepareDomainCookie(value, true);
		}
		return value;			
	}
    
	/**
	 * Returns null when no cookie matches. CFID and CFTOKEN values have their domain prefix
	 * removed after decoding.
	 */
	protected Object resolveName(String name) {
		String obj = null;
		
		int i = findCookie(name);
		if (i != -1) {
			obj = getActualValue(cookies[i]);
			if (isCFCookie(name)) {
				obj = getCookieValue(obj);
			}
		}
	 	
		return obj;
	}

	protected boolean containsName(String name) {
		return findCookie(name) != -1;
	}
    
    /**
     * Joins the key parts with dots, skipping the dot after a part that already ends in one, and
     * binds the result as a single cookie name. Example: ["a.", "b", "c"] gives "a.b.c".
     */
    @Override
    public void bindAsScaler(Object[] args, Object value)
    {
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0 ; i < args.length ; i++)
        {
            String key = (String)args[i];
            buf.append(key);
            
            if (key.endsWith(".") || (i == args.length-1))
                continue;

            buf.append('.');
        }
        
        bindName(buf.toString(), value);
    }

	protected void bindName(String name, Object value) {
		FusionContext ctx = FusionContext.getCurrent();
		// Inside a cfthread whose context has no state, the write is refused with
		// ThreadRequestException.
		if (ctx.pageContext.isUnderCFThread() && ctx.getState() == null) {
			throw new ThreadRequestException("cookie");
		}
		
		HttpServletRequest request = ctx.getRequest();
		HttpServletResponse response = ctx.getResponse();
		boolean isCFCookie = isCFCookie(name);
		
		int i = findCookie(name);
		
		// A new name is appended by growing the array by one, while an existing name is
		// overwritten in place at its index.
		if (i == -1) {
			Cookie[] newCookies = new Cookie[cookies.length + 1];
			System.arraycopy(cookies,0,newCookies,0,cookies.length);
			i = cookies.length;
			cookies = newCookies;
		}
		// Four forms are accepted: a CFCookie, a plain servlet Cookie, a Struct of attributes, or
		// any value that casts to a string. For CFID and CFTOKEN the value first goes through the
		// helper's domain preparation.
		if (value instanceof CFCookie) {
			CFCookie cfCookie = (CFCookie)value;
			if (isCFCookie)
				cfCookie.setValue(prepareDomainSafe(cfCookie.getValue(),ctx));
			validateNAddCookie(response, cfCookie);
			cookies[i] = cfCookie;
		}
		else if (value instanceof Cookie)	{
			if (isCFCookie) {
				Cookie cookieVal = (Cookie)value;
				cookieVal.setValue(prepareDomainSafe(cookieVal.getValue(), ctx));
			}
			// A plain Cookie goes straight to the response and bypasses the empty-value header
			// handling used for CFCookie.
			response.addCookie((Cookie)value);
			cookies[i] = (Cookie)value;
		}
		else if (value instanceof Struct) {
			Struct cookStruct = (Struct) value;
			String cookieValue = "";
			boolean isHttpOnly = false;
			boolean encode = true , secure = false;
			String domain = null;
			// Stays -1, the servlet convention for a session cookie, when the struct has no
			// "expires" key.
			int maxage = -1;
			try
			{
				// Without a "value" key the cookie is written with an empty value, which
				// validateNAddCookie turns into a hand-built header. CR and LF are stripped before
				// encoding, and URL encoding stays on unless "encodevalue" is false.
				if(cookStruct.containsKey("value")) {
					cookieValue = Cast._String(cookStruct.get("value"));
					cookieValue = Utils.stripCRLF(cookieValue);
					if (isCFCookie)
						cookieValue = prepareDomainSafe(cookieValue,ctx);
					if (cookStruct.containsKey("encodevalue")) {
						encode = Cast._boolean(cookStruct.get("encodevalue"));
					}
					if (encode) {
						cookieValue = URLEncoder.encode(cookieValue);
					}
				}
				if(cookStruct.containsKey("httponly")) {
					isHttpOnly = (Cast._boolean(cookStruct.get("httponly")));
				}
				if(cookStruct.containsKey("secure")) {
					secure = (Cast._boolean(cookStruct.get("secure")));
				}
				if(cookStruct.containsKey("domain")) {
					domain = (Cast._String(cookStruct.get("domain")));
				}
				if(cookStruct.containsKey("expires")) {
					maxage = setExpires(cookStruct.get("expires"));
				}
				CFCookie cfCookie = new CFCookie(name, cookieValue, isHttpOnly, secure, maxage, domain);
				if (cookStruct.containsKey("path")) {
					cfCookie.setPath(Cast._String(cookStruct.get("path")));
				}
				else {
					// The default path is the web application's context path plus "/", the same
					// default used for plain values and for unbinding.
					cfCookie.setPath(request.getContextPath()+"/");
				}
				validateNAddCookie(response, cfCookie);
				cookies[i] = cfCookie;
			}
			catch (Exception ex) {
				throw new InvalidCookieAttributesException(ex);
			}
		}
		else {
			// Application settings guard names that begin with CFAUTHORIZATION in any case, as
			// well as CFID and CFTOKEN. The auth-cookie flag blocks the former, and the
			// session-cookie flag blocks all of them.
			boolean isAppAuthCookie = (name.toUpperCase().startsWith("CFAUTHORIZATION"));
			if (isCFCookie || isAppAuthCookie) {
				ApplicationSettings appSettings = getApplicationSettingsObject();
				if (isAppAuthCookie) {
					if (appSettings != null && appSettings.isAuthCookieUpdateDisabled()) {
						throw new CFCookie.InvalidCookieOperationException();
					}
				}
				
				if (appSettings != null && appSettings.isSessionCookieUpdateDisabled()) {
					// the application does not allow these cookies to be changed
					throw new CFCookie.InvalidCookieOperationException();
				}
			}
			
			String cookieValue;
			try {
				cookieValue = Cast._String(value);
			} catch (Exception ex) {
				throw new InvalidCookieException();
			}
			cookieValue = Utils.stripCRLF(cookieValue);
			if (isCFCookie)
				cookieValue = prepareDomainSafe(cookieValue,ctx);
			// Plain values are always URL-encoded; unlike the struct form, there is no way to turn
			// encoding off here.
			CFCookie cfCookie = new CFCookie(name, URLEncoder.encode(cookieValue));
			cfCookie.setPath(request.getContextPath()+"/");
			validateNAddCookie(response, cfCookie);
			cookies[i] = cfCookie;
		}
	}
	
	// Method handling empty cookie values.
	private void validateNAddCookie(HttpServletResponse response, CFCookie cookie) {
		// An empty value is sent as an explicit header of the form name="" instead of through
		// addCookie. Non-empty and null values go through addCookie.
		if (cookie != null) {
			String value = cookie.getValue();
			if ((value != null) && (value.length() == 0)) {
				String header = createEmptyCookieHeader(cookie.getName(), cookie.getDomain(), cookie.getPath(), cookie.getMaxAge(), cookie.getSecure(), cookie.getComment(), cookie.getVersion(), cookie.isHttpOnlySet());
				response.addHeader("Set-Cookie", header);
			} else {
				response.addCookie(cookie);
			}
		}
	}
	
	// Builds a Set-Cookie header for a cookie with an empty value, sending both Max-Age and Expires.
	private String createEmptyCookieHeader(String name, String domain, String path, int maxAge, boolean secure, String comment, int version, boolean httpOnly) {
		StringBuffer buf = new StringBuffer();
		buf.append(name);
		buf.append("=");
		buf.append("\"\"");
		if (version == 1) {
			buf.append("; Version=1");
		}
		if (comment != null) {
			buf.append("; Comment=");
			buf.append(Utils.stripCRLF(comment));
		}
		if (domain != null) {
			buf.append("; Domain=");
			buf.append(Utils.stripCRLF(domain));
		}
		// Max-Age and Expires are emitted only for non-negative ages, so a session cookie (-1)
		// gets neither.
		if (maxAge >= 0) {
			buf.append("; Max-Age=");
			buf.append(maxAge);
			buf.append("; Expires=");
			buf.append(getExpiresHeaderForMaxAge(maxAge));
		}
		if (path != null) {
			buf.append("; Path=");
			buf.append(Utils.stripCRLF(path));
		}
		if (secure) {
			buf.append("; Secure");
		}
		if (httpOnly) {
			buf.append("; HttpOnly");
		}
		return buf.toString();
	}
	
	/**
	 * Example: maxAge 0 yields the epoch date, which tells clients to drop the cookie at once,
	 * while maxAge 3600 yields the current GMT time plus one hour.
	 */
	private String getExpiresHeaderForMaxAge(int maxAge) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Date expiryDate;
		if (maxAge == 0) {
			// Setting the date to Jan 1, 1970.
			expiryDate = new Date(0);
		} else {
			// Set Expires to the current gmt time + number of seconds
			expiryDate = new Date();
		}
		gmtCal.setTime(expiryDate);
		gmtCal.add(Calendar.SECOND, maxAge);
		return sdf.format(gmtCal.getTime());
	}
	
	/**
	 * Converts an "expires" attribute to seconds. A Date, or a string shaped like a date, becomes
	 * the seconds until that moment, floored at 0 once it has passed. "now" is 0 and "never" is
	 * the tag's maximum age. Numbers and other strings are read as days.
	 */
	private int setExpires (Object e) {
		int maxage = CookieTag.Max_Cookie_Age; 
		long timeToMaxage = 0L;
		if(e instanceof Date) {
			timeToMaxage = ((Date)e).getTime() - System.currentTimeMillis();
			if(timeToMaxage < 0L)
				maxage = 0;
			else
				maxage = (int)(timeToMaxage / 1000.0); 
		}
		else if(e instanceof String)
		{
			if( ((String)e).equalsIgnoreCase("now") ) 
				maxage = 0;
			else 
				if( ((String)e).equalsIgnoreCase("never") ) 
					maxage = CookieTag.Max_Cookie_Age;
				else if(isDateFormat(e)) {
				Date date = CFPage.ParseDateTime((String)e);
				timeToMaxage = date.getTime() - System.currentTimeMillis();
				if(timeToMaxage < 0L)
						maxage = 0;
					else
						maxage = (int)(timeToMaxage / 1000.0); 
				}
				else 
					maxage = processDouble(e);
		}
		else if(e instanceof Number) {
			maxage = processDouble(e);
		}
        else
        {
			Date date = Cast._Date(e);
			timeToMaxage = date.getTime() - System.currentTimeMillis();
			if(timeToMaxage < 0L)
				maxage = 0;
			else
				maxage = (int)(timeToMaxage / 1000.0); 
        }
		return maxage;
    }
	
	/**
	 * Example: 1.5 days gives 24*60*60*1.5 = 129600 seconds; negative results are clamped to 0.
	 */
	private int processDouble (Object e) {
		int maxage = 0;
		double expires_double_days;
		expires_double_days = Cast._double(e);
		maxage = (int)(24.0 * 60.0 * 60.0 * expires_double_days);
		if(maxage < 0) 
			maxage = 0;
		return maxage;
	}
	
	private final boolean isDateFormat (Object obj) {
		if (!(obj instanceof String))
			return false;
		
		PatternCompiler compiler = new Perl5Compiler();
		Pattern perlPattern = null;
		
		// Matches one or two digits, a slash, one or two digits, a slash, then two or four digits,
		// such as 1/2/24 or 12/31/2024.
		String pattern = "\\d\\d?/\\d\\d?/\\d\\d(\\d\\d)?";			
		try {
			perlPattern = compiler.compile(pattern);
		} catch (MalformedPatternException e) {}
		PatternMatcher matcher = new  Perl5Matcher();
		return matcher.matches((String)obj, perlPattern); 
	}
	
	/**
	 * The client drops the cookie because it is resent with an empty value and max age 0 at the
	 * context path. The name is uppercased, and the array keeps the empty entry at the same index.
	 */
	protected void unbindName(String name) {
		FusionContext ctx = FusionContext.getCurrent();
		HttpServletRequest request = ctx.getRequest();
		HttpServletResponse response = ctx.getResponse();
		
		int i = findCookie(name);
		
		if (i != -1) {
			cookies[i] = new CFCookie(name.toUpperCase(),"");
			cookies[i].setPath(request.getContextPath()+"/");
			cookies[i].setMaxAge(0);
			response.addCookie(cookies[i]);
		}
	}

	protected Iterator getNames() {
	    if (cookies == null)
	    	initCookies();
		return new CookieIterator();
	}

	/**
	 * Walks the shared array by index and rereads its length on each call, so names appended
	 * during iteration are also returned. remove unbinds the name last returned rather than
	 * deleting the entry.
	 */
	private class CookieIterator implements Iterator {
		private int i = -1;

		@Override
		public boolean hasNext() {
			return (i < cookies.length - 1);
		}

		@Override
		public Object next() {
			return cookies[++i].getName();
		}

		@Override
		public void remove() {
			unbindName(cookies[i].getName());
		}
	}
	
	@Override
	public int size()
	{
	    if (cookies == null)
	    	initCookies();

	    return cookies.length;
	}
    
    /**
     * Keeps the cause so that getRootMessage can report its message.
     */
    public static class InvalidCookieAttributesException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		private Throwable rootEx;
		
		InvalidCookieAttributesException(Throwable rootEx) {
			super();
			this.rootEx = rootEx;
		}

		public String getRootMessage() {
			return rootEx.getMessage();
		}
    }
    
    public static class InvalidCookieException extends ApplicationException {
		private static final long serialVersionUID = 1L;
    }
    
	/**
	 * Looks up settings through the current application's scope. It returns null when there is no
	 * context, application name or scope, and callers then apply no restriction.
	 */
	private ApplicationSettings getApplicationSettingsObject() {
		FusionContext context = FusionContext.getCurrent();
		if (context == null) {
			return null;
		}
		String appName = context.getApplicationName();
		if (appName != null) {
			ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
			if (appScope != null) {
				ApplicationSettings appSettings= appScope.getApplicationSettings();
				return appSettings;
			}
		}
		return null;
	}
	
    
    /**
     * The copy is a struct snapshot rather than another CookieScope.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {    	    	
    	return cloneAsStruct();        
    }

}
