/*
 * Adapts Ehcache's CacheManager to the GenericCache contract for object, query, template and
 * user-named cache regions. Each instance builds one CacheManager on first use: from its config
 * file, which makes the instance application-specific, or else from the Ehcache singleton, which
 * is server-wide. Reads, writes, removals and metadata queries first turn a region, application
 * name and object type into a cache name with getCacheKey. They then look that name up in the
 * manager, creating caches for the standard regions on demand. Cache settings are read and written
 * by reflection over CacheConfiguration's getters and setters, skipping a fixed list of property
 * names. A static initializer registers a shutdown job that stops the singleton manager and every
 * application-specific manager.
 */
package coldfusion.tagext.io.cache.ehcache;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.pdf.PDFDocException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.StringFunc;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheException;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.util.CaseInsensitiveHashtable;

import java.io.File;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.NotCompliantMBeanException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.management.sampled.SampledCache;
import net.sf.ehcache.statistics.StatisticsGateway;

/**
 * Standard regions are OBJECT, QUERY and TEMPLATE. On a server-wide instance their cache names
 * carry the application name as a prefix, for example "shopOBJECT". User-named regions keep their
 * name unchanged.
 */
public class GenericEhcache extends GenericCache
{
	/**
	 * Struct key under which getAllCacheMetadataForMonitoring reports the average get time.
	 */
	private static final String GETAVGGETTIME = "GETAVGGETTIME";
	/**
	 * Struct key under which getAllCacheMetadataForMonitoring reports the eviction count.
	 */
	private static final String GETEVICTIONCOUNT = "GETEVICTIONCOUNT";
	/**
	 * A null value marks a server-wide instance. On the first getCacheManager call, a relative
	 * path is replaced by the resolved path.
	 */
	private String configFilePath = null;
	/**
	 * Created lazily inside the synchronized getCacheManager. Once set, it is reused for the life
	 * of this instance.
	 */
	private CacheManager cacheManager = null;
	/**
	 * Becomes the manager's name when the parsed configuration has no name or is named
	 * __DEFAULT__.
	 */
	private String applicationName = null;
	/**
	 * Runs once per class load, so only one shutdown job is scheduled however many instances
	 * exist.
	 */
	static 
	{
		ServiceFactory.getSchedulerService()
				.scheduleForShutDown(new CacheCleanUpAgent());
	}

	/**
	 * Leaves configFilePath null, so getCacheManager uses the Ehcache singleton and the instance
	 * counts as server-wide.
	 */
	public GenericEhcache()
	{

	}

	/**
	 * configFilePath must not be null because it is trimmed here. A path that is blank after
	 * trimming is accepted now, but getCacheManager rejects it with
	 * InvalidCacheConfigFileException.
	 */
	public GenericEhcache(String configFilePath, String applicationName)
	{
		this.configFilePath = configFilePath.trim();
		this.applicationName = applicationName;
	}

	/**
	 * Gets the cached object described by the transfer object.
	 * @param xObj - Transfer object holding the domain object extension settings
	 * @param throwError - Whether to throw an exception if a generic cache error occurs.
	 * @return The cached object.  If object is no found, null is returned.
	 */
	@Override
	public Object get(CacheTO xObj, boolean throwError)
	{
		// For a user region that does not exist, this throws when throwError is set; otherwise the
		// region is created. Standard regions are always created on demand.
		Cache cache = getCache(xObj, throwError); 
		if (cache != null)
		{
			Element element = null;
			// getQuiet reads the element without updating its access time or hit statistics, so
			// callers can peek at an entry without it counting as a hit.
			if (xObj.getQuiet)
				element = cache.getQuiet(xObj.id);
			else
				element = cache.get(xObj.id);

			// Perform check to invalidate cached templates older than the templates on disk
			if (element != null)
			{
				// Any exception during the freshness check is swallowed, and the cached value is
				// returned as if it were still fresh.
				try {
				if ("TEMPLATE".equalsIgnoreCase(xObj.objecttype))
				{
					// The freshness of a TEMPLATE entry is judged against the page of the current
					// request, not against the cached id.
					long lastModified = TemplateClassLoader.getLastModifiedTime(FusionContext.getCurrent().getPagePath());
					// If the element was never updated, its last update time is 0 and the creation
					// time is used instead. Example: created at 1000, never updated, page modified
					// at 1500 gives 1500 > 1000, so the entry counts as stale.
					long checkTime = element.getLastUpdateTime() == 0 ? element.getCreationTime() : element.getLastUpdateTime();
					if (lastModified > checkTime )
					{
						// The stale element is not removed here. It stays in the cache until it
						// expires or is overwritten.
						return null;
					}
				}
				} catch (Exception e)
				{
					
				}
				
				// getObjectValue also returns values that are not Serializable, unlike
				// Element.getValue.
				return element.getObjectValue();
				
			}
		}

		return null;
	}

	public Map getMetadata(CacheTO xObj)
	{
		// Keys are case-insensitive, so callers may read "name" or "NAME".
		Map result = new CaseInsensitiveHashtable();
		Cache cache = getCache(xObj, true);

		if (cache != null)
		{
            // A quiet read, so fetching metadata does not raise the hit count or the last access
            // time it reports.
            Element element = cache.getQuiet(xObj.id);
			if (element != null)
			{
				StatisticsGateway stats = cache.getStatistics();
				
				String cacheName = cache.getName();
				// Strips the application prefix from server-wide names. Example: app "shop" with
				// cache "shopOBJECT" gives "OBJECT"; startsWith guarantees indexOf returns 0.
				if(xObj.appname != null && cacheName.startsWith(xObj.appname))
					cacheName = cacheName.substring(cacheName.indexOf(xObj.appname)+xObj.appname.length());
				result.put("NAME", cacheName);
                                // Element-level lifetimes in seconds. They are 0 when the element
                                // has no value of its own.
                                result.put("TIMESPAN", new Long(element.getTimeToLive()));
                                result.put("IDLETIME", new Long(element.getTimeToIdle()));
                                result.put("HITCOUNT", new Long(element.getHitCount()));
                                // These two counters are cache-wide statistics. HITCOUNT above is
                                // per element.
                                result.put("CACHE_MISSCOUNT",
						new Long(stats.cacheMissCount()));
				result.put("CACHE_HITCOUNT",
						new Long(stats.cacheHitCount()));
				result.put("SIZE", new Long(element.getSerializedSize()));
				result.put("CREATEDTIME", new OleDateTime(element
						.getCreationTime()));
                                long lastAccessTime = element
                                        .getLastAccessTime();
                                // An access time of 0 means the element was never read, so an
                                // empty string is stored instead of a date.
                                if (lastAccessTime > 0)
                                    result.put("LASTHIT", new OleDateTime(lastAccessTime));
                                else
                                    result.put("LASTHIT", "");
                                long lastUpdateTime = element
                                        .getLastUpdateTime();
                                if (lastUpdateTime > 0)
                                    result.put("LASTUPDATED", new OleDateTime(
						lastUpdateTime));
                                else
                                    result.put("LASTUPDATED", "");

			}
		}
		return result;
	}

        /**
	 * Retrieves the cache for given cache name and app name
	* @param appname - The name of the app for which the cache is getting used.
	 * @param objecttype - Type of the object.
	 * @param key - The id of the cached object.
	 * @return - The ehcache for key, null if not found.
*/
    @Override
    public Cache getCache(final String appname, final String objecttype, final String key) {
        // Without a security manager there is nothing to elevate, so the lookup runs directly.
        if (System.getSecurityManager() == null)
            return _getCache(appname, objecttype, key);

        try {
            // Runs the lookup, which may create the manager and read files, with this code's own
            // permissions rather than those of the calling page.
            return (Cache) java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction()
            {

                public Object run() throws PDFDocException
                {
                    String appN = appname;
                    String objType = objecttype;
                    return _getCache(appN, objType, key);
                }
            });
        } catch (java.security.PrivilegedActionException e)
        {
            // Only checked exceptions arrive wrapped. The cause is rethrown after a cast to
            // CacheException.
            throw (CacheException) e.getException();

        }

    }

    private Cache _getCache(String appname, String objecttype, String key) 
	{
		// The manager key is then passed through calculateKeyHash, so a slash in the name becomes
		// an underscore before lookup.
		String mgrKey = getCacheKey(key,appname,objecttype);
		Cache cache = null;
		// May build the manager on first use and throws CacheInitializationException if that
		// fails.
		CacheManager cacheManager = getCacheManager();
		if (cacheManager != null)
                {
			String calcKey = calculateKeyHash(mgrKey);
			cache = cacheManager.getCache(calcKey);
		}
		return cache;
	}	

	/**
	 * Removes the cache.
	 * @param cacheName The name of the cache to be deleted
	 */
	@Override
	public void removeCache(String cacheName)
	{
	    // A null name is ignored without error.
	    if (cacheName != null)
	    {

		// Standard regions cannot be deleted, only cleared.
		if (isStandardCacheRegion(cacheName))
		{
			throw new CacheExceptions.ImpicitCacheRegionDeletionException(cacheName);
			
		}  
		CacheManager mgr = getCacheManager();
		getCacheKey(cacheName,FusionContext.getCurrent().getApplicationName(),"OBJECT");
		// The name is looked up exactly as given, with no application prefix or slash replacement.
		Cache cache = mgr.getCache(cacheName);
		if (cache == null)
		{
			// Removing a cache that does not exist is reported rather than ignored.
			throw new CacheExceptions.CacheNotFoundException(cacheName);
		}
		mgr.removeCache(cacheName);
	    }
	}
	
	/**
	 * Deletes the cached object given an id and optional caching region.
	 * @param xObj Transfer object holding the domain object extension settings.
	 * @return Returns true if object removed from cache, else false.  Note that the cache
	 * provider implementation may not guarantee this value is valid, so caller should not depend on the
	 * return value for success or failure.
	 */
	@Override
	public boolean remove(CacheTO xObj)
	{
		Cache cache = getCache(xObj, true); // will throw the exception, rather just make sure we do not get null objects now.
		if (cache != null)
		{
			if (xObj.id != null)
			{
				boolean cacheDeleted = false;
				// The id is used directly as the Ehcache key, without the region-name transforms
				// applied to cache names.
				Object keyHash = xObj.id;
				// An exact id that is not in the cache falls through both branches and returns
				// false.
				if (xObj.exact && cache.isKeyInCache(keyHash))
				{
					return cache.remove(keyHash);
				}
				else if ( !xObj.exact && (keyHash instanceof String))
				{
					// The keys are copied into an array first, so removals inside the loop do not
					// disturb iteration.
					Object[] cacheNames = (cache.getKeys() != null) ? cache.getKeys().toArray() : null;
					if (cacheNames != null)
					{
						// Wildcard matching: "*" becomes ".*". The stored key goes through the
						// same conversion, so "+" and "?" read as "_query_" on both sides.
						// Example: id "user*" matches key "user42".
						String matchCriteria = createMatchCriteria((String)keyHash); 
						for (int i = 0; i < cacheNames.length; i++)
						{
							if (cacheNames[i] instanceof String)
							{
								// REFindNoCase returns the 1-based position of the first match, or
								// 0 if there is none. The pattern is not anchored, so it may match
								// anywhere in the key.
								if (CFPage.REFindNoCase(matchCriteria, createMatchCriteria((String) cacheNames[i])).intValue() > 0)
								{
									cache.remove((String)cacheNames[i]);
									cacheDeleted = true;
								}
							}
						}
						
						// True when at least one key matched and was removed.
						return cacheDeleted;
					}
				}
			}
			else if (!xObj.exact)
			{
                                // A null id with exact off means "everything in this region".
                                cache.removeAll();
				return true;
			}
		}
		return false;
	}

	/**
	 * Escapes "+" and "?" into a literal placeholder and turns "*" into ".*". Other regex
	 * characters pass through unchanged.
	 */
	private String createMatchCriteria(String criteria)
	{
		// Replace the '+' and '?' characters so they do not act as regex operators
		criteria =  StringFunc.REReplace(criteria, "([+?])", "_query_", "ALL", true);
		// convert * to .*
		criteria = StringFunc.Replace(criteria, "*", ".*", "ALL");

		return criteria;
	}

	/**
	 * Inserts an object into the cache given an key, value, caching region and optional expiration settings.
	 * @param xObj Transfer object holding the domain object extension settings.
	 * @param throwOnError Whether to throw an exception if a generic cache error occurs.
	 */
	@Override
	public void put(CacheTO xObj, boolean throwOnError)
	{
		// Creates the region if it is missing, except for a user region when throwOnError is set,
		// where getCache throws instead.
		Cache cache = getCache(xObj, throwOnError);
		Element element = new Element(xObj.id, xObj.value);
		// The configured lifetimes fill in when the caller passes a negative timespan or idle
		// time.
		CacheConfiguration config = cache.getCacheConfiguration();

                // If timespan or idletime is less than 0, use the cache's configured value

		// TimeToIdle in Ehcache = IdleTime value in CF
                if (xObj.timetoidle > 0)
		{
                    // Positive values are seconds, truncated to int. A value of 0 leaves the
                    // element without its own idle time.
                    element.setTimeToIdle((int) xObj.timetoidle);
		}
                else if (xObj.timetoidle < 0)
                {
                    element.setTimeToIdle((int) config.getTimeToIdleSeconds());
                }

		// TimeToLive in Ehcache = TimeSpan value in CF
                if (xObj.timetoLive > 0)
				{
                	// Same rule as the idle time: positive means explicit seconds, negative means
                	// the configured value, zero means unset.
                	element.setTimeToLive((int) xObj.timetoLive);						
				}
                else if (xObj.timetoLive < 0)
                {
                    element.setTimeToLive((int) config.getTimeToLiveSeconds());
                }
                		// Example: eternal false, timespan 0 and idle time 0 make the element
                		// eternal. Timespan 60 with idle time 0 gives a 60-second TTL and no idle
                		// time of its own.
                		if (xObj.eternal)
				{
					element.setEternal(true);
				}
				else if ( xObj.timetoidle == 0 && xObj.timetoLive == 0 )
				{
					element.setEternal(true);
				}
				cache.put(element);
			}


        /**
         * Transfer-object counterpart of the public lookup, with the same privileged wrapping and
         * the same unwrapping of the checked exception.
         */
        private Cache getCache(final CacheTO xObj, final boolean throwError) {

		if (System.getSecurityManager() == null) return _getCache(xObj, throwError);
        
		try{
			return (Cache) java.security.AccessController.doPrivileged(
				new java.security.PrivilegedExceptionAction() { 
							   public Object run() throws PDFDocException { 
                                                                    return _getCache(xObj, throwError); }
                                                         });
	  	        }
		catch(java.security.PrivilegedActionException e)
			{
			throw (CacheException) e.getException();

			}

        } 

	/**
	 * Synchronized so that concurrent first calls on one instance build a single manager.
	 */
	public synchronized CacheManager getCacheManager()
	{
		if (cacheManager == null)
		{
			try
			{
				if (configFilePath != null)
				{
					// A blank path is rejected before any file access.
					if (configFilePath.equals("")) {
						throw new CacheExceptions.InvalidCacheConfigFileException();
					}
					// Stored back into the field. Resolution happens only once, because later
					// calls find the manager already built.
					configFilePath = resolveConfigFilePath(configFilePath);
					Configuration config = ConfigurationFactory.parseConfiguration(new File(configFilePath));

					if(config == null)
					{
						throw new CacheException();
					}
					// Names the manager after the application only when the config left it unnamed
					// or used the __DEFAULT__ name.
					if((applicationName != null && !applicationName.equals(""))  && 
						(config.getName() == null || config.getName().equalsIgnoreCase("__DEFAULT__")))
					{
						config.setName(applicationName); // set the application name in case not present
					}
					cacheManager = new CacheManager(config);
					if (cacheManager == null)
					{
						throw new CacheException();
					}
				}
				else
				{
					// Server-wide case: the Ehcache singleton, obtained in a privileged block
					// because it may read its default configuration and start threads.
					cacheManager =  AccessController.doPrivileged(new PrivilegedAction<CacheManager>() {
					    @Override
					    public CacheManager run() {
					    	return CacheManager.getInstance();
					    }
					});
				}
			}
                        catch(Exception e) {
								// Every failure, including the CacheExceptions thrown above, is
								// logged and rethrown as CacheInitializationException carrying
								// only the message.
								CFLogs.APPLICATION_LOG.error(e);
	                            throw new CacheExceptions.CacheInitializationException(e.getMessage());
			}
		}
		return cacheManager;
	}

	/**
	 * For relative path, get appname and then get the path. The current path should be the relative path to the config file,
	 * starting from the application root.
	 */
	private String resolveConfigFilePath(String path) {
		// A path that already exists, either absolute or relative to the working directory, is
		// used unchanged.
		File configFile = new File(path);
		if (configFile.exists())
		   return path;
		// Otherwise the path is resolved under the root of the current application. Without an
		// application scope or application path, the original path is returned.
		String appName = FusionContext.getCurrent().getApplicationName();
		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
		if (appScope == null)
		   return path;
		String baseDir = appScope.getApplicationPath();
		if (baseDir == null || baseDir.length() <= 0)
		   return path;
		// baseDir will contain application.cfc name, so strip that off, otherwise the ehcache.xml file will not be found.
		if (baseDir.endsWith(".cfc") || baseDir.endsWith(".cfm"))
		{
			// Removes 16 characters: one separator plus the 15 of "Application.cfc" or
			// "Application.cfm". Example: "/www/shop/Application.cfc" becomes "/www/shop". Paths
			// of 16 characters or fewer are left as they are.
			if (baseDir.length() > 16)
			   baseDir = baseDir.substring(0, baseDir.length() - 16); // strip file separator and application.cfc
		}
		// Drops one leading slash or backslash so the join below does not produce a doubled
		// separator.
		if (path.startsWith("/") || path.startsWith("\\"))
		   path = path.substring(1, path.length());
		// Example: "/www/shop" + "/" + "config/ehcache.xml". If that file is missing, the
		// not-found exception reports the relative path.
		String resolvedPath = baseDir + File.separator + path;
		configFile = new File(resolvedPath);
		if (configFile.exists())
		   return resolvedPath;
		else
                   throw new CacheExceptions.CacheConfigFileNotFoundException(path);
	}

	private Cache _getCache(CacheTO xObj, boolean throwError)
	{
		// The region name is converted to a cache name, and the manager is asked for it directly.
		String mgrKey = getCacheKey(xObj.region,xObj.appname,xObj.objecttype);
		Cache cache = getCacheManager().getCache(mgrKey);
                if (cache != null)
                {
			return cache;
                }
		else if (cache == null && throwError && xObj.region != null
				&& !xObj.region.equalsIgnoreCase("OBJECT")
				&& !xObj.region.equalsIgnoreCase("QUERY")
				&& !xObj.region.equalsIgnoreCase("TEMPLATE")
					)
		{
			// Throws only when the caller asked for errors and the region is user-defined.
			// Standard regions, null regions and quiet calls fall through to creation.
			throw new CacheExceptions.CacheNotFoundException(xObj.region);
		}
		// A directory on the transfer object is passed on as the disk store path for a newly
		// created cache.
		if (xObj.directory != null)
        {    
		    cache = (Cache) createCache(xObj.region, xObj.objecttype, xObj.directory, null);
                }
		else
		{
		    cache = (Cache) createCache(xObj.region,xObj.objecttype, null, null);
                }
		return cache;    
	}

	/*
	 * A cache created with its own config file is application specific;
	 * the default ehcache is server wide.
	 */
	@Override
	public boolean isApplicationSpecificCache()
	{
		// Only the constructor that takes a path sets configFilePath, so that constructor alone
		// yields an application-specific instance.
		if(configFilePath != null) // default ehcache cannot have configFile path
			return true;
		
		return false; // default ehcache works server wide
	}

	
	/**
	 * Examples: server-wide, region "object", app "shop" gives "shopOBJECT"; application-specific
	 * gives "OBJECT"; user region "myCache" gives "myCache"; null region with type "query" on a
	 * server-wide instance gives "shopQUERY".
	 */
	private String getCacheKey(String region, String appName, String objType)
	{
		// A missing application name adds no prefix, so server-wide keys become just the
		// upper-cased type.
		appName = (appName != null ) ? appName : "";

        if (region != null)
                {
			if (isStandardCacheRegion(region))	
			{
				region = region.toUpperCase();
				if(!isApplicationSpecificCache())
				{
					region = appName + region;
				} // else no need to append anything on the type as it is application specific
			}
			// else it is user defined cache - and it will appear as such to the application who defined it. 
			return region;
                }
                else
                {
			if (isApplicationSpecificCache())
			{
				// With no region, the object type decides the name, so objType must not be null
				// here.
				return objType.toUpperCase();
			}
			else
				return appName+objType.toUpperCase(); 
		}
	}
	
	/**
	 * Creates the cache object for the app name.
	 * 
	 */
	@Override
	public Object createCache(String mgrKey,String objType,String diskStore ,Map properties)
	{
		// A blank name is rejected. A null name is allowed and falls back to the object type
		// inside getCacheKey.
		if (mgrKey != null && mgrKey.trim().length() == 0)
                {
                    throw new CacheExceptions.InvalidCacheNameException();
                }
		CacheManager cacheManager = getCacheManager();
		
		 String appName = null;
    	 // The application name comes from the current request, falling back to the request's
    	 // cache configuration when the application has no name.
    	 FusionContext context = FusionContext.getCurrent();
		    if(context != null)
		    {
		      appName = context.getApplicationName();
		      if(appName == null && context.cacheConfig != null)
		      appName = context.cacheConfig.applicationName;
		    }
		 // The key is rebuilt here, so callers pass a plain region name, not a manager key.
		 mgrKey = getCacheKey(mgrKey,appName,objType);
                 String mgrCalcKey = calculateKeyHash(mgrKey);
                 // Double-checked creation: a second lookup under the manager's lock means
                 // concurrent callers create the cache only once.
                 Cache cache = cacheManager.getCache(mgrCalcKey);
                if (cache == null) {
				synchronized (cacheManager) {
					cache = cacheManager.getCache(mgrCalcKey);
					if (cache == null) {
						// addCache with a name builds the cache from the manager's default cache
						// configuration.
						cacheManager.addCache(mgrCalcKey);
						cache = cacheManager.getCache(mgrCalcKey);
						

						// When a disk store or properties are given, the default-configured cache
						// is replaced by one rebuilt from its settings, with the requested changes
						// applied.
						if(diskStore != null || properties != null)
						{
							// create a new Ehcache with the default cache's settings, then apply the specified ones
							CacheConfiguration config = cache.getCacheConfiguration();
							
							// Copies only the name, memory limit, overflow, eternal flag, TTL and
							// TTI. The remaining settings come from setOldConfiguration or the
							// supplied properties.
							Cache newCache = new Cache(cache.getName(), config.getMaxElementsInMemory(),config.isOverflowToDisk(), config.isEternal(),config.getTimeToLiveSeconds(),config.getTimeToIdleSeconds());
							
							if (diskStore != null)
							{
								// The disk store path is set on the manager's configuration, not
								// on this cache's configuration.
								cacheManager.getConfiguration().diskStore(new DiskStoreConfiguration().path(diskStore));
								CacheConfiguration newConfig = newCache.getCacheConfiguration();
								if(properties == null) // diskStore path specified seperately only
								{
									// With only a disk store given, the other default settings are
									// copied across so the rebuilt cache matches the default apart
									// from its store.
									setOldConfiguration(newConfig,config);
								}
							}
							if(properties != null)
							{
								setPropertyOnCache(newCache, null, properties);
							}
							// The placeholder is swapped for the rebuilt cache under the same name
							// while the lock is held.
							cacheManager.removeCache(mgrCalcKey);
							cacheManager.addCache(newCache);
							return newCache;
						}
	                }

	                return cache;
         }
	    }
         // An existing cache is never rebuilt; properties are applied to its live configuration
         // instead.
         if (properties != null) {
             cache.getCacheConfiguration();
        	
             setPropertyOnCache(cache, null, properties);
         }
			
        return cache;
    }
	
	/**
	 * Check to see whether the cache already exists or not
	 * 
	 */
	@Override
	public boolean cacheExists(String region){
		
		CacheManager cacheManager = getCacheManager();
		// Because a region is given, the "OBJECT" type does not affect the key. It only matters
		// when region is null.
		region = getCacheKey(region, FusionContext.getCurrent().getApplicationName(), "OBJECT");
		Cache cache = cacheManager.getCache(region); 
        boolean cacheExists = (cache != null);
        return cacheExists;
	}
	
	/**
	 * Copies the eternal flag, disk persistence, disk element limit, spool buffer size, expiry
	 * thread interval and eviction policy, which the Cache constructor above does not take.
	 */
	private  void setOldConfiguration(CacheConfiguration newConfig , CacheConfiguration config)
	{
		newConfig.setEternal(config.isEternal());
		newConfig.setDiskPersistent(config.isDiskPersistent());
		newConfig.setMaxElementsOnDisk(config.getMaxElementsOnDisk());
        newConfig.setDiskSpoolBufferSizeMB(config.getDiskSpoolBufferSizeMB());
        newConfig.setDiskExpiryThreadIntervalSeconds(config.getDiskExpiryThreadIntervalSeconds());
		newConfig.setMemoryStoreEvictionPolicy(config.getMemoryStoreEvictionPolicy().toString());
	}

  /**
   * Replaces every "/" with "_". Example: "shop/OBJECT" becomes "shop_OBJECT". The key must be a
   * String or the cast fails.
   */
  private String calculateKeyHash(Object key)
  {
    String keyHash = ((String)key).replaceAll("/","_");
    return keyHash;
  }
  
  /**
	 * Gets the all the cache ids of the object in cache name
 * @param xObj Transfer object holding the domain object extension settings.
 * @param accurate boolean parameter to check whether to perform expiry check or not
 * @return Returns all the cache keys held in the cache
 */
  public List  getAllCacheIds(CacheTO xObj, boolean accurate)
  {
	  List res = null;
	  Cache cache = getCache(xObj,true);
	  if (cache != null)
	  {
		  // getKeysWithExpiryCheck leaves out expired entries but checks each key. getKeys is
		  // cheaper but may list entries that have expired.
		  if (accurate)
			  res = cache.getKeysWithExpiryCheck();
		  else
			  res = cache.getKeys();
		  
		  // When no keys come back, an entry keyed "test" is written and removed with the quiet
		  // variants, which do not notify cache listeners.
		  if (res.size() == 0){
			  cache.putQuiet(new Element("test", "test"));
			  cache.removeQuiet("test");
		  }
		  
		  return res;
		  
	  }
		// Reached only when no cache was found, and returns the shared immutable empty list.
		return Collections.EMPTY_LIST;
  }
  
	public Object getMetadata()
	{
		// The no-argument form returns no metadata; only the overload that takes a transfer object
		// does.
		return null;
	}

    /**
     * With an application name, returns one entry for that application's OBJECT cache. Without
     * one, it builds an entry for every cache whose name contains "OBJECT".
     */
    public List getObjectCacheMetadata(String appName)
    {
        ArrayList result = new ArrayList();
        if (appName != null)
        {
            // A null key makes getCacheKey build the name from the type: "shopOBJECT" server-wide,
            // "OBJECT" for an application-specific instance.
            Cache cache = getCache(appName, "OBJECT", null);
            result.add(populatePerAppMetadata(cache, appName));
            return result;
        }
        else
        {
            String[] cacheNames = getCacheManager().getCacheNames();
            result = new ArrayList();
            for (int i =0; i< cacheNames.length;i++)
            {
                //get server wide cache application name separated by "OBJECT"
                if (cacheNames[i].indexOf("OBJECT") > -1)
                {
                    // The application name is the text before "OBJECT". Example: "shopOBJECT"
                    // gives "shop", which getCache then turns back into the same cache name.
                    appName = cacheNames[i].substring(0,cacheNames[i].indexOf("OBJECT"));
                    Cache cache = getCache(appName, "OBJECT", null);
                    result.add(populatePerAppMetadata(cache, appName));
                }
            }
            return result;
        }
    }

    /**
     * HITRATIO is hits / (hits + misses), and 0 when there are no hits. Example: 30 hits and 10
     * misses give 0.75.
     */
    public Struct populatePerAppMetadata(Cache cache, String appName)
    {
        Struct resultObj = new Struct();
        if (cache != null)
        {
    		StatisticsGateway stats = cache.getStatistics();
            resultObj.put("APPLICATIONNAME",appName);
			long cacheHits = stats.cacheHitCount();
			long missCountNotFound = stats.cacheMissCount();
            if (cacheHits == 0)
                resultObj.put("HITRATIO", new Double(0));
            else
            {
                resultObj.put("HITRATIO", new Double((double) cacheHits/(missCountNotFound + cacheHits)));
            }
            resultObj.put("CACHE_MISSCOUNT",new Long(missCountNotFound)); 
            resultObj.put("CACHE_HITCOUNT",new Long(cacheHits));
    		long cummSize = 0;
    		ArrayList objects = new ArrayList();
            // Elements are read quietly so that building the report does not change their hit
            // counts or the cache statistics.
            List objKeys = cache.getKeys();
            if (objKeys != null)
            {
				for (int i = 0; i < objKeys.size(); i++) {
					// A key that expires between getKeys and getQuiet yields null and is left out
					// of the totals.
					Element e = cache.getQuiet(objKeys.get(i)); 
					if (e != null)
                    {
                        Struct objMeta = new Struct();
                        objMeta.put("ID", e.getKey());
                        objMeta.put("SIZE", new Long(e.getSerializedSize()));
                        objMeta.put("HITCOUNT", new Long(e.getHitCount()));
                        objects.add(objMeta);
                        cummSize += e.getSerializedSize();
                    }
                }
            }
            // CACHESIZE is the sum of each element's serialized size, and NUMBER counts only the
            // elements still present.
            resultObj.put("CACHESIZE",new Long(cummSize));
            resultObj.put("NUMBER", new Long(objects.size()));
            resultObj.put("OBJECTS", objects);
        }
        return resultObj;
    }
    /**
     * Same structure as the OBJECT variant, but for TEMPLATE caches; a given application name is
     * trimmed first.
     */
    public List getTemplateCacheMetadata(String appName)
    {
        ArrayList result = new ArrayList();
        if (appName != null)
        {
            appName = appName.trim();
            Cache cache = getCache(appName, "TEMPLATE", null);
            result.add(populatePerAppTemplateMetadata(cache, appName));
            return result;
        }
        else
        {
            String[] cacheNames = getCacheManager().getCacheNames();
            result = new ArrayList();
            for (int i =0; i< cacheNames.length;i++)
            {
                //get server wide cache application name separated by TEMPLATE
                if (cacheNames[i].indexOf("TEMPLATE") > -1)
                {
                    appName = cacheNames[i].substring(0,cacheNames[i].indexOf("TEMPLATE"));
                    Cache cache = getCache(appName, "TEMPLATE", null);
                    result.add(populatePerAppTemplateMetadata(cache, appName));
                }
            }
            return result;
        }

    }
    /**
     * Unlike the object report, NUMBER comes from cache.getSize() and no per-object list is built.
     */
    private Struct populatePerAppTemplateMetadata(Cache cache, String appName)
    {
        Struct resultObj = new Struct();
        if (cache != null)
        {
    		StatisticsGateway stats = cache.getStatistics();
            resultObj.put("APPLICATIONNAME",appName);
    		long cacheHits = stats.cacheHitCount();
    		long missCountNotFound = stats.cacheMissCount();
            if (cacheHits == 0)
                resultObj.put("HITRATIO", new Double(0));
            else
            {
                resultObj.put("HITRATIO", new Double((double) cacheHits/(missCountNotFound + cacheHits)));
            }
            resultObj.put("CACHE_MISSCOUNT",new Long(missCountNotFound)); 
            resultObj.put("CACHE_HITCOUNT",new Long(cacheHits));
            resultObj.put("NUMBER", new Long(cache.getSize()));

            long cummSize = 0;
            List objKeys = cache.getKeys();
            if (objKeys != null)
            {
				for (int i = 0; i < objKeys.size(); i++) {
					Element e = cache.getQuiet(objKeys.get(i)); 
					if (e != null)
                    {                  
                        cummSize += e.getSerializedSize();
                    }
                }
            }
            resultObj.put("CACHESIZE",new Long(cummSize));
        }
        return resultObj;
    }


	public void setCacheProperties(Map map, String region)
	{
		// Anything other than a Struct, including null, is ignored without error.
		if(map == null || !(map instanceof Struct)) // not an input case
			return;
		
		String appName = FusionContext.getCurrent().getApplicationName();
		// OBJECTTYPE defaults to "ALL" when missing.
		String objectType = toStringValue(map.get("OBJECTTYPE"), "ALL").trim();
		String cacheName = null;
		// A standard OBJECTTYPE with no region is treated as that region.
		if(region == null && isStandardCacheRegion(objectType))
		{
			region = objectType;
		}
		// "ALL" with no region applies the same settings to the OBJECT, TEMPLATE and QUERY caches.
		// Each is created with defaults if missing.
		if(region == null && "ALL".equalsIgnoreCase(objectType))
		{
			Cache cache = null;
			cacheName = getCacheKey(null, appName,  "OBJECT");
			setPropertyOnCache(cache, cacheName, map);
			
			cacheName = getCacheKey(null, appName, "TEMPLATE");
			setPropertyOnCache(cache, cacheName, map);
			
			cacheName = getCacheKey(null, appName, "QUERY");
			setPropertyOnCache(cache, cacheName, map);
		}
		else
		{
			Cache cache = null;
			// A standard region may be created on demand by setPropertyOnCache, so only its name
			// is computed here.
			if((region != null && (region.equalsIgnoreCase("OBJECT") || region.equalsIgnoreCase("QUERY") || region.equalsIgnoreCase("TEMPLATE"))))
			{
				region = region.toUpperCase();
				cacheName = getCacheKey(region, appName, "OBJECT");
			}
			else
			{
				// A user region must already exist; its settings are never applied to a cache
				// created here.
				cacheName = getCacheKey(region, appName, "OBJECT");
				cache = getCacheManager().getCache(cacheName);
				if (cache == null)
				{
					throw new CacheExceptions.CacheNotFoundException(region);
				}
			}	
			setPropertyOnCache(cache, cacheName, map);
		}	
	}

	/**
	 * Applies each map entry whose name matches a setter on CacheConfiguration, compared
	 * case-insensitively. The setter runs only when the converted value differs from the current
	 * one.
	 */
	private void setPropertyOnCache(Cache cacheObj, String cacheName, Map map)
	{
                Cache cache = cacheObj;
		// When only a name is given, the cache is looked up by its slash-replaced name and created
		// with defaults if absent.
		if(cache == null && cacheName != null)
		{
			CacheManager cacheManager = getCacheManager();
			String mgrCalcKey = calculateKeyHash(cacheName);
			cache = cacheManager.getCache(mgrCalcKey);
			if (cache == null) {
				cacheManager.addCache(mgrCalcKey);
				cache = cacheManager.getCache(mgrCalcKey);
			}
		}
		if(cache != null && map != null)
		{
                        // Copied so that renaming keys does not alter the caller's map.
                        map = new HashMap(map);
                        // Maps the user-facing names to Ehcache's names: MEMORYEVICTIONPOLICY
                        // becomes MEMORYSTOREEVICTIONPOLICY, DISKSTORE becomes DISKSTOREPATH.
                        Object val = map.get("MEMORYEVICTIONPOLICY");
                        if(val != null) 
			{
                            map.put("MEMORYSTOREEVICTIONPOLICY", val);
                            map.remove("MEMORYEVICTIONPOLICY");
			}
                        val = map.get("DISKSTORE");
                        if(val != null) //for diskStore
			{
                            map.put("DISKSTOREPATH", val);
                            map.remove("DISKSTORE");
			}
                	CacheConfiguration cacheConfig = cache.getCacheConfiguration();
			// The method list is cached in a static field from the first configuration seen and
			// shared by all instances.
			Method[] methods = getCacheConfigurationMethods(cacheConfig);
			
			if(methods != null)
			{
				Set keys = map.keySet();
				// Maps each upper-cased key to the original key. If two keys differ only in case,
				// the one iterated last wins.
				Map<String, String> keyMap = new HashMap<String, String>();
				if(keys != null)
				{
					Iterator itr = keys.iterator();
					String keyName = null;
					while (itr.hasNext()) 
					{
						keyName = (String)itr.next();
                        keyMap.put(keyName.toUpperCase(),keyName);                            
					}
				}
				// apply each given property through its setXXX() method
				for (Method method : methods) 
				{
					String methodName = method.getName();
					if (methodName.startsWith("set"))
					{
						methodName = methodName.substring(3);
						// Setters for filtered properties are never called, even if the map names
						// them.
						if(getPopertiesToFilterOut().contains(methodName.toUpperCase()))
							continue;
						if(keyMap.get(methodName.toUpperCase()) != null)
						{
							try 
							{
								Object oldVal = null;
								Method getter = null;
								try
                                                                {
                                                                    // A boolean setter pairs with an "is" getter, others
                                                                    // with a "get" getter. A missing getter leaves the
                                                                    // old value null, so the setter is called without
                                                                    // comparison.
                                                                    if(method.getParameterTypes()[0].getSimpleName().equalsIgnoreCase("boolean"))
                                                                    {
                                                                        getter = cacheConfig.getClass().getMethod("is"+methodName, new Class[0]);
                                                                    }
                                                                    else
                                                                    {
                                                                        getter = cacheConfig.getClass().getMethod("get"+methodName, new Class[0]);
                                                                    }
                                                                }
								catch(Exception e){}
								if(getter != null)
								{
									oldVal = getter.invoke(cacheConfig, new Object[0]);
								}
								// The eviction policy is passed as the raw map value and the disk
								// store path as a string. Every other property is converted to the
								// setter's parameter type, with the old value passed along.
								String keyName = (String)keyMap.get(methodName.toUpperCase());
								// Now convert into the correct type. 
								Object value = null;
								// ehcache use MemoryStoreEvictionPolicy as internal representation 
                                                                if (methodName.equalsIgnoreCase("MEMORYSTOREEVICTIONPOLICY"))
                                                                    value = map.get("MEMORYSTOREEVICTIONPOLICY");
                                                                else if(methodName.equalsIgnoreCase("DISKSTOREPATH")) 
								{
                                                                 value = toStringValue(map.get("DISKSTOREPATH"), null); 
								}
								else
                                                                {
                                                                    value = 
                                                                         getCastedValue(map.get(keyName), method.getParameterTypes()[0], oldVal);
								}
								// A null result means the value could not be supplied, and the
								// setter is skipped.
								if(value != null)
							    {
								if(oldVal != null)
								{
			    						// The old value is converted the same way, so equals
			    						// compares like with like. Example: old 120L and new "120"
			    						// both become 120L, and no setter is called.
			    						oldVal = getCastedValue(oldVal, method.getParameterTypes()[0], oldVal);
									if (oldVal == null || (oldVal != null && !oldVal.equals(value)))
									{
										method.invoke(cacheConfig, value);
    									}
								}
								else
								{
									method.invoke(cacheConfig, value);
								}
                            } 
                        } catch (Exception e)
						{
							// Any failure in reflection, conversion or the setter itself is passed
							// to throwInvalidCacheSettingsException.
							CacheExceptions.throwInvalidCacheSettingsException(e);
                        }
                    }
					}
				}
			}
		}

	}

    /**
     * Reads every public is/get method that is not filtered, keyed by its upper-cased property
     * name. A getter that fails, including one that needs arguments, is skipped silently.
     */
    private Map<String,Object> getCacheProperties(CacheConfiguration config)
    {
        Map<String,Object> cacheConfigMap = new HashMap<String,Object>();
        if (config != null)
        {            
            
            Method[] methods = getCacheConfigurationMethods(config);
            if(methods != null)
            {
                String methodName = null;
                boolean getterMethodFound = false;
				for (Method method : methods) 
				{
					methodName = method.getName();
					getterMethodFound = false;
					if (methodName.startsWith("is"))
					{
						methodName = methodName.substring(2);
						if(getPopertiesToFilterOut().contains(methodName.toUpperCase()))
							continue;
						else
							getterMethodFound = true;	
					}
					else if (methodName.startsWith("get")) 
					{
						methodName = methodName.substring(3);
						if(getPopertiesToFilterOut().contains(methodName.toUpperCase()))
							continue;
						else
							getterMethodFound = true;	
					}
					if(getterMethodFound)
					{
						try 
						{
							Object value = method.invoke(config, new Object[0]);
							// Null values are left out, so missing settings are absent from the
							// map rather than present as null.
							if(value != null)
								cacheConfigMap.put(methodName.toUpperCase(), value);
							} 
						catch (Exception e) {
					} 
					
				}
				}
            }
        }
        return cacheConfigMap;
    }
    
    /**
     * Conversion is chosen by the simple name of the parameter type. Types other than boolean,
     * int, long, float and String pass through unchanged.
     */
    private Object getCastedValue(Object newVal, Class<?> type, Object oldVal)
    {
        Object value = newVal;
        if (type.getSimpleName().equalsIgnoreCase("boolean"))
        {
            value = toBooleanValue(newVal, oldVal);
        }
        else if (type.getSimpleName().equalsIgnoreCase("int"))
        {
            value = toIntValue(newVal, oldVal);
        }
        else if (type.getSimpleName().equalsIgnoreCase("long"))
        {
            value = toLongValue(newVal, oldVal);
        }
        else if (type.getSimpleName().equalsIgnoreCase("float"))
        {
            value = toFloatValue(newVal, oldVal);
        }
        else if (type.getSimpleName().equalsIgnoreCase("String"))
        {
            value = toStringValue(newVal, oldVal);
        }
        return value;
    }

	/**
	 * With no region, reports the three standard caches in order: OBJECT, TEMPLATE, QUERY.
	 * Otherwise it reports the one region.
	 */
	public List getCacheProperties(String region)
	{
		ArrayList result = new ArrayList();
		final String appName = FusionContext.getCurrent().getApplicationName();
			
		if(region == null)
		{
			populateCacheProperties(appName, "OBJECT", region, result);
			populateCacheProperties(appName, "TEMPLATE", region, result);
			populateCacheProperties(appName, "QUERY", region, result);
		}
		else
			populateCacheProperties(appName, null, region, result);
		return result;
	}

	// populates the cacheconfiguration properties, in case not present create a cache with default configuration
	private void populateCacheProperties(String appName, String objType, String region, ArrayList result)
	{
		// With no type, "OBJECT" is used; with no region, the standard cache of that type is
		// reported.
		if (objType == null)
			objType = "OBJECT";
		if (region == null)
			region = objType; // no region: the standard cache of this type
		String mgrKey = getCacheKey(region,appName,objType);		
		final CacheManager cacheManager = getCacheManager();
		
		String mgrCalcKey = calculateKeyHash(mgrKey);
		Cache cacheObj = cacheManager.getCache(mgrCalcKey);
		if(cacheObj == null)
		{
        	// A missing user region is an error. A missing standard region is created with default
        	// settings so that it can be reported.
        	if (!isStandardCacheRegion(region))
				throw new CacheExceptions.CacheNotFoundException(region);
			cacheManager.addCache(mgrCalcKey); // this will automatically create cache with default settings for standard cache if not present
			cacheObj = cacheManager.getCache(mgrCalcKey);
		}
		// OBJECTTYPE is reported as "ANY" for user regions and as the upper-cased region name for
		// standard ones.
		if (!isStandardCacheRegion(region))
		{
			objType = "ANY";		
		}
		else
			objType = region.toUpperCase();

		Struct objSettings  = new Struct();
		CacheConfiguration config = cacheObj.getCacheConfiguration();
		Map<String,Object> properties = getCacheProperties(config);
		if(properties != null && properties.size() > 0)
		{
			
			// Properties are inserted in sorted key order.
			Object[] keys = properties.keySet().toArray();
			Arrays.sort(keys);
			for (Object o : keys)
			{
				objSettings.put(o, properties.get(o));
			}
			objSettings.put("OBJECTTYPE", objType);
			// Restores the user-facing names, the reverse of the renaming in setPropertyOnCache.
			Object objVal = objSettings.get("MEMORYSTOREEVICTIONPOLICY");
			if(objVal != null)
			{
				objSettings.put("MEMORYEVICTIONPOLICY", objVal.toString());
				objSettings.remove("MEMORYSTOREEVICTIONPOLICY");
			}
			objVal = objSettings.get("DISKSTOREPATH");
			if(objVal != null)
			{
				objSettings.put("DISKSTORE", objVal.toString());
				objSettings.remove("DISKSTOREPATH");
			}
			String cacheName = cacheObj.getName();
			// Strips the application prefix, as in getMetadata.
			if(appName != null && cacheName.startsWith(appName))
				cacheName = cacheName.substring(cacheName.indexOf(appName)+appName.length());
			objSettings.put("NAME", cacheName);	
		}
		// An empty Struct is still added when no properties were read.
		result.add(objSettings);
	}

    /**
     * Case-insensitive test for OBJECT, QUERY or TEMPLATE; null is not standard.
     */
    private boolean isStandardCacheRegion(String region)
    {
        if (region != null) {
            if (region.equalsIgnoreCase("OBJECT")
                    || region.equalsIgnoreCase("QUERY")
                    || region.equalsIgnoreCase("TEMPLATE")) {
                return true;
            }
        }
        return false;
    }

    // The names of all caches held by the cache manager.
    @Override
    public String[] getAllCacheNames() {
        CacheManager mgr = getCacheManager();
        return mgr.getCacheNames();
    }
	/*
	 * Get the hit ratio, cache hits, cache misses and cache size of the given cache region, populated into a structure.
	 */
	public Struct getAllCacheMetadataForMonitoring(Object cacheManager, String region)
	{
		Struct resultObj = new Struct();
		if (cacheManager != null)
		{
			Cache cache = ((CacheManager)cacheManager).getCache(region);
			if (cache != null)
			{
				StatisticsGateway stats = cache.getStatistics();
				resultObj.put("APPLICATIONNAME", region);
				long cacheHits = stats.cacheHitCount();
				long missCountNotFound = stats.cacheMissCount();
				if (cacheHits == 0L)
					resultObj.put("HITRATIO", new Double(0.0D));
				else
					resultObj.put("HITRATIO", new Double((double) cacheHits / (missCountNotFound + cacheHits)));
				resultObj.put("CACHE_MISSCOUNT", new Long(missCountNotFound));
				resultObj.put("CACHE_HITCOUNT", new Long(cacheHits));
				// Unlike the per-application reports, size here is Ehcache's in-memory size
				// estimate.
				resultObj.put("CACHESIZE", new Long(cache.calculateInMemorySize()));
				resultObj.put("NUMBER", new Long(cache.getSize()));
				resultObj.put(GETEVICTIONCOUNT, Long.valueOf(stats.cacheEvictedCount()));
				try 
				{ 
					// Wraps the cache in a SampledCache bean to read its average get time. If the
					// bean cannot be built, "0.0" is reported instead.
					SampledCache sc = new SampledCache(cache);
					resultObj.put(GETAVGGETTIME, Float.toString(sc.getAverageGetTime()));
				} 
				catch(NotCompliantMBeanException e)
				{
					resultObj.put(GETAVGGETTIME, "0.0");
				}
			}
		}
		return resultObj;
	}
	
	/**
	 * Always reports on the server-wide cache from GenericCacheFactory, whichever instance this is
	 * called on.
	 */
	public List getAllServerCacheMetadata()
	{
		List result = new ArrayList();
		String[] cacheNames = GenericCacheFactory.getServerWideCache().getAllCacheNames();
		
		CacheManager cacheManger = ((GenericEhcache) GenericCacheFactory.getServerWideCache()).getCacheManager();
		
		for(int i=0; i < cacheNames.length; i++)
		{
			result.add(getAllCacheMetadataForMonitoring(cacheManger, cacheNames[i]));
		}
		return result;
	}	

	/**
	 * Shuts down the server-wide cache manager and all application specific cache managers.
	 */
	static final class CacheCleanUpAgent implements Runnable {

		public CacheCleanUpAgent()
		{
			
		}

		/**
		 * Shuts down the singleton manager first, then the manager of each application-specific
		 * cache registered in the factory. Each shutdown is done under the manager's lock, and
		 * only if the manager is still alive, so repeated runs skip managers already shut down.
		 */
		@Override
		public void run()
		{
			// Shut down the cache manager 
			CacheManager mgr = CacheManager.getInstance();
			synchronized(mgr)
			{
				if (mgr.getStatus().equals(Status.STATUS_ALIVE))
				{
					mgr.shutdown();
				}
			}
			Map<String, GenericCache> appSpecificCacheMap = GenericCacheFactory.getCacheManagerMap(); 
			if (appSpecificCacheMap != null)
			{
				Iterator<GenericCache> itr = appSpecificCacheMap.values().iterator();
				while (itr.hasNext())
				{
					GenericEhcache cache = (GenericEhcache)itr.next();
					mgr = cache.getCacheManager();
					synchronized (mgr) 
					{
						if (mgr.getStatus().equals(Status.STATUS_ALIVE))
						{
							mgr.shutdown();
						}
					}
				}
			}
		}
	}
    /**
     * Built once, on first use, by getPopertiesToFilterOut.
     */
    private static List<String> filteredOutProperties = null;
    private static Boolean filteredOutPropertiesinitialized = new Boolean(false);
    /**
     * Cached by getCacheConfigurationMethods from the first configuration object passed in.
     */
    private static Method[] cacheConfigurationMethods = null;
    /**
     * Upper-cased property names that reflection should neither read nor write.
     */
    private static List<String> getPopertiesToFilterOut()
    {
        // lazy initialization
        if (!filteredOutPropertiesinitialized)
        {
            synchronized (filteredOutPropertiesinitialized)
            {
                if (filteredOutProperties == null)
                {
                    filteredOutProperties = new ArrayList<String>();                    
                    filteredOutProperties.add("CACHELOADERCONFIGURATIONS");
                    filteredOutProperties.add("CLASS");
                    filteredOutProperties.add("COPYSTRATEGY");
                    filteredOutProperties.add("LOCALTRANSACTIONAL");
                    filteredOutProperties.add("FROZEN");
                    filteredOutProperties.add("CACHEWRITERCONFIGURATION");
                    filteredOutProperties.add("XATRANSACTIONAL");
                    filteredOutProperties.add("COUNTBASEDTUNED");
                    filteredOutProperties.add("ELEMENTVALUECOMPARATORCONFIGURATION");
                    filteredOutProperties.add("CACHEEXTENSIONCONFIGURATIONS");
                    filteredOutProperties.add("XASTRICTTRANSACTIONAL");
                    filteredOutProperties.add("CACHEEVENTLISTENERCONFIGURATIONS");
                    filteredOutProperties.add("COPYSTRATEGYCONFIGURATION");
                    filteredOutProperties.add("CACHEDECORATORCONFIGURATIONS");
                    filteredOutProperties.add("SEARCHATTRIBUTES");
					filteredOutProperties.add("SEARCHABLE");
					filteredOutProperties.add("TERRACOTTACLUSTERED");
					filteredOutProperties.add("TRANSACTIONALMODE");
					filteredOutPropertiesinitialized = true;
                }
            }
        }
        return filteredOutProperties;
	}

    /**
     * The first configuration's class supplies the method list for every later call, from any
     * instance.
     */
    private Method[] getCacheConfigurationMethods(CacheConfiguration config)
    {
        if (cacheConfigurationMethods == null )
            cacheConfigurationMethods = config.getClass().getMethods();
        return cacheConfigurationMethods;
	}

    /**
     * Clears the named cache itself plus, on a server-wide instance with a standard region, that
     * region's cache for every known application.
     */
    public void clearCache(String region)
    {
        CacheManager mgr = getCacheManager();
	    Cache regionCache = mgr.getCache(region);
	    List<Cache> allCaches = this.getApplicationRegionCaches(region, mgr);
	    if (regionCache != null)
	    {
		    // To clear region in application name passed, preserve existing
		    // behaviour for cache with empty keys, add to allCaches list
		    allCaches.add(regionCache);
	    }
	    for(Cache cache : allCaches)
        {
            if(cache != null)
                cache.removeAll();
        }
    }
	/*
	 * For a server wide cache, collects the given standard region's cache of every known application.
	 */
	private List<Cache> getApplicationRegionCaches(String region, CacheManager mgr)
        {
	    List<Cache> caches = new ArrayList<Cache>();	    
	    // Only server-wide instances hold per-application copies of a standard region.
	    if (!this.isApplicationSpecificCache() && this.isStandardCacheRegion(region))
	    {
		Enumeration<String> appNames = coldfusion.runtime.ApplicationScopeTracker.getApplicationKeys();
		if (appNames != null)
                {
		    while (appNames.hasMoreElements())
		    {
			// With a region given, the null type is unused. The name is the application name
			// followed by the upper-cased region, for example "shopQUERY".
			String cacheKey = getCacheKey(region, appNames.nextElement(), null);
			Cache cache = mgr.getCache(cacheKey);
			if (cache != null)
			{
			    caches.add(cache);
			}
		    }
		}
	    }
	    return caches;
	}
}
