/*
 * Renders charts to PNG or JPG bytes, caches those bytes and serves saved chart images from a temp
 * directory. load reads CacheType, CacheSize and TimeToLive from a serialized settings file and
 * creates the cache directory, and start also marks the service available. generateGraph renders a
 * chart component, takes its bytes from the cache or encodes them afresh, writes them to a file
 * that is scheduled for deletion, and returns HTML with an img tag and image map. getGraphData
 * later reads such a file back, but only from inside the cache directory. A single static cache
 * manager is built on first use from the cache settings current at that moment.
 */
package coldfusion.graph;

import coldfusion.runtime.NeoException;
import coldfusion.server.ConfigMap;
import coldfusion.server.GraphingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.CFFileServlet;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;

import com.zingchart.ZingChartComponentD;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;

public class InteractiveGraphingServiceImpl extends ServiceBase
  implements GraphingService
{
  /**
   * getGraphData refuses requests while status holds the value that stop() sets; start() replaces
   * it once loading succeeds.
   */
  private int status = 16;
  /**
   * Age limit handed to CFFileServlet.cleanupTempCache when the service starts.
   */
  private int CHART_CLEANUP_TIME = 5;
  static final String PREFIX_IMAGE_PATH = "CF";
  private File configFile;
  private String graphingPath;
  private ServletContext constructorServletContext;
  private String cachePath;
  private int cacheSize;
  private int cacheType;
  private int timeToLive;
  private ConfigMap _settings = null;

  /**
   * Shared by all instances and built once by getChartsCacheManager; later settings changes do not
   * rebuild it.
   */
  private static CacheManager cacheMgr = null;
  private static final String CHARTING_CACHE_MANAGER_NAME = "CF_Chart_CacheManager";
  private static ZingChartComponentD detachedZCComponent = null;
  /**
   * Static counter added to a random part in getID; it starts at 100000 and grows by one per ID.
   */
  private static long uniqueID = 100000L;

  private static Random randomID = new Random();

  public InteractiveGraphingServiceImpl(File configFile, String basePath, ServletContext _ctx)
  {
    this.configFile = configFile;
    this.graphingPath = Utils.getCanonicalPath(basePath);
    if (_ctx != null)
      this.constructorServletContext = _ctx;
  }

  /**
   * Delegates with isNewCharting set to false.
   */
  public byte[] generateBytes(String graphType, int height, int width, String url, String xmlStyle, String graphJSON) throws IOException
  {
    return generateBytes(graphType, height, width, url, xmlStyle, graphJSON, false); }

  public byte[] generateBytes(String graphType, int height, int width, String url, String xmlStyle, String graphJSON, boolean isNewCharting) throws IOException
  {
    // Looks up the cache by the raw chart JSON alone. On a miss, it renders a fresh component
    // through the private overload.
    Ehcache ehCache = getChartsCacheManager("CF_Chart_CacheManager");
    Element imgElement = ehCache.get(graphJSON);
    if (imgElement != null) {
      return (byte[])(byte[])imgElement.getObjectValue();
    }
    return generateBytes(null, graphType, height, width, url, xmlStyle, graphJSON, isNewCharting);
  }

  /**
   * Returns HTML that references the image through the file servlet path rather than embedding the
   * bytes.
   */
  public String generateGraph(String graphType, int height, int width, String contextPath, String url, String xmlStyle, String graphJSON, boolean newFormat)
  {
    // For a context path "app", for example, this gives "/app/CFFileServlet/_cf_chart".
    String path = getServletPathString(contextPath, "CFFileServlet/_cf_chart");
    String id = getID();
    final String fileName = id + "." + graphType;

    byte[] imageBytes = null;
    String imageTag = null;

    // Rendering, the cache check and building the tag run under the instance lock, so only one
    // thread uses a chart component at a time. The component is rendered even on a cache hit
    // because the tag needs its image-map areas and node info.
    synchronized (this) {
      final ZingChartComponentD zc = getZCComponent(id, height, width, graphJSON);
      Ehcache ehCache = getChartsCacheManager("CF_Chart_CacheManager");
      // The cache key combines the JSON, size and format. The same JSON at another size or format
      // is therefore encoded separately.
      Element imgElement = ehCache.get(graphJSON + "height:" + height + ";width:" + width + ";format:" + graphType);
      if (imgElement != null) {
        imageBytes = (byte[])(byte[])imgElement.getObjectValue();
      }
      else try {
          imageBytes = generateBytes(zc, graphType, height, width, url, xmlStyle, graphJSON, false);
        }
        catch (IOException ioex) {
          // generateGraph declares no checked exceptions, so the IOException is wrapped in an
          // unchecked RuntimeWrapper.
          throw new RuntimeWrapper(ioex);
        }
      imageTag = constructImageTag(zc, path, id, graphType);
    }

    final byte[] tmpImageBytes = imageBytes;
    // Writes the bytes to <cachePath>/<id>.<type> inside a privileged block. The file is
    // registered for removal after getTimeToLive, and any failure surfaces as
    // GraphingEngineException.
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        try {
          String tempFile = InteractiveGraphingServiceImpl.this.getCachePath() + 
            File.separator + fileName;

          FileUtils.writeFile(tempFile, 
            tmpImageBytes, 
            null);

          CFFileServlet.submitTaskForCleanup(new File(tempFile), 
            InteractiveGraphingServiceImpl.this.getTimeToLive());
        } catch (Throwable th) {
          throw new InteractiveGraphingServiceImpl.GraphingEngineException(th);
        }

        return null;
      }
    });
    return imageTag;
  }

  /**
   * Builds the static manager on the first call only, with one cache named cacheName. Type 0 keeps
   * at most cacheSize entries in heap with no disk use. Type 1 persists to a disk store under
   * cachePath, holding one entry in heap and at most cacheSize entries on disk. Any other type
   * throws UnknownCacheTypeException and leaves the manager unset.
   */
  private synchronized Ehcache getChartsCacheManager(String cacheName) {
    if (cacheMgr == null) {
      Configuration cacheManagerConfig = new Configuration();
      CacheConfiguration config = new CacheConfiguration();

      cacheManagerConfig.setName(cacheName);
      config.setName(cacheName);

      switch (this.cacheType) {
      case 0:
        config.setMaxEntriesLocalHeap(this.cacheSize);
        config.setOverflowToDisk(false);
        config.setDiskPersistent(false);

        break;
      case 1:
        config.setOverflowToDisk(true);
        config.setDiskPersistent(true);

        DiskStoreConfiguration diskStoreConfig = cacheManagerConfig.getDiskStoreConfiguration();
        if (diskStoreConfig == null) {
          diskStoreConfig = new DiskStoreConfiguration();
          cacheManagerConfig.diskStore(diskStoreConfig);
        }

        diskStoreConfig.path(this.cachePath);

        config.setMaxEntriesLocalHeap(1L);
        config.setMaxEntriesLocalDisk(this.cacheSize);

        break;
      default:
        throw new UnknownCacheTypeException(this.cacheType);
      }

      cacheManagerConfig.addCache(config);
      cacheMgr = new CacheManager(cacheManagerConfig);
    }

    // Returns the cache registered under cacheName.
    Ehcache cache = null;
    if (cacheMgr != null)
      cache = cacheMgr.getEhcache(cacheName);
    return cache;
  }

  /**
   * Passes the license, optional id, width, height and chart JSON to a new component and renders
   * it. Any failure while creating or rendering the component is rethrown as
   * GraphingEngineException.
   */
  private ZingChartComponentD getZCComponent(String id, int height, int width, String graphJSON)
  {
    HashMap attrs = new HashMap();

    attrs.put("license", "ZINGCHART_LICENSE_KEY");
    if ((id != null) && (id != "")) {
      attrs.put("id", id);
    }
    attrs.put("width", String.valueOf(width));
    attrs.put("height", String.valueOf(height));

    try
    {
      attrs.put("data", graphJSON);
    } catch (Exception ex) {
      throw new GraphingEngineException(ex);
    }
    new ByteArrayOutputStream();
    ZingChartComponentD detachedZCComponent = null;
    try
    {
      detachedZCComponent = new ZingChartComponentD();
    } catch (Exception ex) {
      throw new GraphingEngineException(ex);
    }

    try {
      detachedZCComponent.render(attrs);
    } catch (Exception ex) {
      throw new GraphingEngineException(ex);
    }
    return detachedZCComponent;
  }

  /**
   * Uses the given component, or renders a new one when zc is null, and encodes its image. The
   * bytes are always stored in the cache under the size-and-format key before being returned.
   */
  private byte[] generateBytes(ZingChartComponentD zc, String graphType, int height, int width, String url, String xmlStyle, String graphJSON, boolean isNewCharting) throws IOException
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    try {
      Image image = null;
      synchronized (this) {
        // Component creation and getImage run under the instance lock, but the image encoding that
        // follows runs outside it.
        if (zc == null) {
          zc = getZCComponent(null, height, width, graphJSON);
        }
        image = zc.getImage();
      }
      BufferedImage bimage = (BufferedImage)image;
      // Only "png" and "jpg" are encoded. For any other type the stream stays empty, and an empty
      // array is cached and returned.
      if (graphType.equalsIgnoreCase("png"))
        ImageIO.write(bimage, "png", byteStream);
      else if (graphType.equalsIgnoreCase("jpg")) {
        // JPEG has no alpha channel, so the image is redrawn onto an RGB image over a white
        // background; transparent areas become white.
        BufferedImage bimagejpg = new BufferedImage(bimage.getWidth(), bimage.getHeight(), 1);

        bimagejpg.createGraphics().drawImage(bimage, 0, 0, Color.WHITE, null);

        ImageIO.write(bimagejpg, "jpg", byteStream);
      }
    } catch (Exception ex) {
      throw new GraphingEngineException(ex);
    }
    Ehcache ehCache = getChartsCacheManager("CF_Chart_CacheManager");
    ehCache.put(new Element(graphJSON + "height:" + height + ";width:" + width + ";format:" + graphType, byteStream.toByteArray()));

    return byteStream.toByteArray();
  }

  /**
   * This overload produces no chart and always returns null.
   */
  public String generateGraph(String graphType, int height, int width, String contextPath, String url, String xmlStyle, String xmlContents)
  {
    return null;
  }

  public String getCachePath() {
    return this.cachePath;
  }

  public int getCacheSize() {
    return this.cacheSize;
  }

  public int getCacheType() {
    return this.cacheType;
  }

  public int getTimeToLive()
  {
    return this.timeToLive;
  }

  public void setTimeToLive(int timeToLive) {
    this.timeToLive = timeToLive;
  }

  /**
   * Returns the bytes of a chart file saved by generateGraph and throws
   * GraphingServiceUnavailableException while the service is stopped. Errors raised inside the
   * privileged block, ForbiddenOperationException included, are wrapped in GraphingEngineException
   * and then wrapped again by the outer catch.
   */
  public byte[] getGraphData(String graphID, ServletContext context, boolean useNewCache) throws IOException {
    if (getStatus() == 16)
      throw new GraphingServiceUnavailableException();
    try
    {
      final String tmpGraphID = graphID;
      final String cachepath = getCachePath();
      byte[] imgBytes = (byte[])AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          try {
            // The ID must contain a slash; everything after the first one is taken as a file name
            // relative to the cache directory. For example, "_cf_chart/123.png" gives "123.png".
            int index = tmpGraphID.indexOf("/");
            if (index == -1) {
              throw new InteractiveGraphingServiceImpl.ForbiddenOperationException();
            }
            String filePath = tmpGraphID.substring(index + 1).trim();
            File imageFile = new File(cachepath, filePath);
            String imageRealPath = imageFile.getCanonicalPath();

            // only existing files inside the chart cache directory may be served
            if ((filePath.equals("")) || (!imageRealPath.startsWith(InteractiveGraphingServiceImpl.this.getCachePath())) || (!imageFile.exists()))
            {
              throw new InteractiveGraphingServiceImpl.ForbiddenOperationException();
            }

            return FileUtils.readBinaryFile(imageRealPath);
          } catch (Throwable th) {
            throw new InteractiveGraphingServiceImpl.GraphingEngineException(th);
          }
        }
      });
      return imgBytes;
    } catch (Throwable th) {
      throw new GraphingEngineException(th);
    }
  }

  /**
   * A fixed single engine is reported, whatever the settings contain.
   */
  public int getMaxEngines() {
    return 1;
  }

  public Map getSettings() {
    return this._settings;
  }

  public void setUpWatermark() {
  }

  public void addServiceListener(ServiceListener listener) {
  }

  public ServiceMetaData getMetaData() {
    return null;
  }

  public Object getProperty(String name) {
    return null;
  }

  public int getStatus() {
    return this.status;
  }

  public void restart() throws ServiceException {
    stop();
    start();
  }

  public void setProperty(String name, Object value) {
  }

  /**
   * The cache directory must be set by load() before the cleanup pass over it runs. The service is
   * marked available only after both steps succeed.
   */
  public void start()
    throws ServiceException
  {
    load();
    CFFileServlet.cleanupTempCache(new File(getCachePath()), this.CHART_CLEANUP_TIME);
    this.status = 4;
  }

  /**
   * The config file holds a Vector whose first element is the settings ConfigMap. The cache path
   * is always derived from the runtime temp directory, and any failure is printed and rethrown as
   * ServiceException.
   */
  public void load()
    throws ServiceException
  {
    try
    {
      Vector values = (Vector)deserialize(this.configFile);
      this._settings = ((ConfigMap)values.elementAt(0));
      this._settings.init(this, "settings");
      this._settings.setConfigMapListener(this);
      String cachePath = ServiceFactory.getRuntimeService().getTempCacheDirectory() + File.separator + "CFFileServlet/_cf_chart";

      setCachePath(cachePath);
      // CacheType, CacheSize and TimeToLive must be stored as Numbers; a missing entry fails here
      // and stops the load.
      setCacheType(((Number)this._settings.get("CacheType")).intValue(), cachePath);
      setCacheSize(((Number)this._settings.get("CacheSize")).intValue());
      setTimeToLive(((Number)this._settings.get("TimeToLive")).intValue());
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new ServiceException(ex);
    } } 
  /**
   * Persists the settings first, then reapplies the cache type, size and time-to-live to the
   * fields. The already-built cache manager keeps its original configuration.
   */
  public void store() throws ServiceException { Vector values = new Vector();
    values.addElement(this._settings);
    serialize(values, this.configFile);
    setCacheType(((Number)this._settings.get("CacheType")).intValue(), getCachePath());
    setCacheSize(((Number)this._settings.get("CacheSize")).intValue());
    setTimeToLive(((Number)this._settings.get("TimeToLive")).intValue());
  }

  /**
   * Lazily builds the settings description: three comma-separated lists of key names, Java types
   * and formatter classes, matched by position.
   */
  public Map getResourceBundle() {
    if (rb == null) {
      this.rb = new HashMap();

      this.rb.put("settings.keys", "CacheType,CacheSize,TimeToLive,MaxEngines,ServletName,CachePath");
      this.rb.put("settings.types", "java.lang.Number,java.lang.Number,java.lang.Number,java.lang.Number,java.lang.String,java.lang.String");

      this.rb.put("settings.formats", "coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");
    }
    return this.rb;
  }

  /**
   * Creates the directory when it is missing, and throws InvalidCacheDirectoryException if it
   * still does not exist or is not a directory.
   */
  private void setCachePath(String cacheDir) {
    File f = new File(cacheDir);
    if (!f.exists()) {
      f.mkdirs();
    }
    if ((!f.exists()) || (!f.isDirectory()))
      throw new InvalidCacheDirectoryException(cacheDir);
    this.cachePath = cacheDir;
  }

  /**
   * Accepts only type 0 (heap cache) or type 1 (disk cache); the field is assigned before the
   * check runs.
   */
  private void setCacheType(int cacheType, String cachePath)
  {
    this.cacheType = cacheType;
    switch (cacheType) {
    case 0:
    case 1:
      break;
    default:
      throw new UnknownCacheTypeException(cacheType);
    }
  }

  private void setCacheSize(int cacheSize)
  {
    this.cacheSize = cacheSize;
  }

  private String getServletName() {
    return (String)this._settings.get("ServletName");
  }

  public void stop() throws ServiceException
  {
    this.status = 16;
  }

  /**
   * Adds a leading slash to a non-empty context path that lacks one. A null path throws
   * NullContextPathException, and an empty path gives "/" + extraInfo.
   */
  private String getServletPathString(String contextPath, String extraInfo) {
    StringBuffer servletPath = new StringBuffer();
    if (contextPath == null) {
      throw new NullContextPathException();
    }
    if ((!contextPath.equals("")) && (!contextPath.startsWith("/"))) {
      servletPath.append("/");
    }
    servletPath.append(contextPath);
    servletPath.append("/");
    servletPath.append(extraInfo);

    return servletPath.toString();
  }

  /**
   * Fills the placeholders of the HTML template. String.replace substitutes every occurrence, so
   * the id appears in the img, tooltip and map element ids alike, and the style slot is left
   * empty.
   */
  private String constructImageTag(ZingChartComponentD zc, String path, String id, String chartType) {
    String htmlarea = zc.getHtmlArea();

    String nodeinfo = zc.getNodeInfo();

    String template = "\n<img border=\"0\" class=\"chart\" id=\"{{id}}-img\" src=\"" + getImageSrc(path, id, chartType) + "\" usemap=\"#{{id}}-map\"/>\n<div id=\"{{id}}-tooltip\" style=\"position:fixed;display:none;{{style}}\"></div>\n<map id=\"{{id}}-map\" name=\"{{id}}-map\">\n{{map}}\n</map>\n{{nodeinfo}}";

    template = template.replace("{{id}}", id);
    template = template.replace("{{style}}", "");
    template = template.replace("{{map}}", htmlarea);
    template = template.replace("{{nodeinfo}}", nodeinfo);

    return template.toString();
  }

  /**
   * Example: path "/app/CFFileServlet/_cf_chart", id "42", type "png" gives
   * "/app/CFFileServlet/_cf_chart/42.png".
   */
  public String getImageSrc(String path, String id, String chartType) {
    return path + "/" + id + "." + chartType;
  }

  /**
   * Combines a random value scaled by 10,000,000 with the static counter. For example, a random 3
   * and counter 100000 give 30100000.
   */
  public String getID()
  {
    long randomPart = randomID.nextInt(1000000000) * 10000000L;
    long value = randomPart + uniqueID++;
    StringBuilder sb = new StringBuilder(32);
    return sb.append(value).toString();
  }

  public static class InvalidCacheDirectoryException extends NeoException
  {
    public String cacheDirectory;

    InvalidCacheDirectoryException(String path)
    {
      this.cacheDirectory = path;
    }
  }

  public static class UnknownCacheTypeException extends NeoException
  {
    public int type;

    UnknownCacheTypeException(int t)
    {
      this.type = t;
    }
  }

  public static class NullContextPathException extends NeoException
  {
    NullContextPathException()
    {
    }
  }

  public static class GraphingServiceUnavailableException extends NeoException
  {
    GraphingServiceUnavailableException()
    {
    }
  }

  public static class GraphingEngineException extends NeoException
  {
    GraphingEngineException(Throwable th)
    {
        super(th);
    }
  }

  public static class ForbiddenOperationException extends NeoException
  {
    ForbiddenOperationException()
    {
    }
  }

  /**
   * Unlike the other exceptions, this one is an inner class, so an enclosing instance is needed to
   * create it; it stores the given cache directory.
   */
  public class ChartingCacheException extends NeoException
  {
    public String cache;

    public ChartingCacheException(String cacheDir)
    {
      this.cache = cacheDir;
    }
  }
}
