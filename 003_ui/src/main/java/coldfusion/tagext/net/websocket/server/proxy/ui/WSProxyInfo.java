/*
 * Holds the settings for one web-server connector entry (server type, directory, host, port,
 * bitness, key, removal flags, pool size and version numbers) and maps the JVM's os.arch and
 * os.name into a platform string once, at class load. That platform string decides which server
 * types are offered, the default bitness the constructors pick, and the resource paths built for
 * plugin lookup. Server codes and display names convert both ways through getWebServerDisplay and
 * getSelectedWebServer, and isSupportedWebServer checks a code's display name against the
 * platform's supported list. toString renders the entry as comma-separated fields.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.util.Vector;

class WSProxyInfo {
	private static final String	WS_IIS_DISPLAY		= "Internet Information Server (IIS)";
	private static final String	WS_APACHE_DISPLAY	= "Apache";

	static final String			WS_IIS				= "IIS";
	static final String			WS_APACHE			= "Apache";

    private static final String UNKNOWN_VALUE = "Unknown";
	private static String	osArch			= System.getProperty("os.arch");
	private static String	osName			= System.getProperty("os.name");
	private static String	osVersion		= System.getProperty("os.version");

	/**
	 * Stays Unknown when no branch of the static block below matches.
	 */
	static String platform = UNKNOWN_VALUE;

	private String	     webserver;
	private String	     host;
	private String	     serverConnectport;
	private String      webServerDir;
	private String      connectionPoolSize;
	private String		bitnessValue;
	private String      key;
    private boolean     isRemove; //flag to remove connection
    private boolean     isRemoveAll; //flag to remove all connections
    private int majorVersion;
    private int minorVersion;

    static {
        // Branches are tried in order and the first matching arch wins, so any arch containing
        // "64" is taken before "86": both "amd64" and "x86_64" on Linux give intel-linux64. A
        // matched arch with an unlisted OS leaves platform Unknown. Windows is recognised by the
        // backslash file separator, not by the OS name.
        if (platform.equalsIgnoreCase(UNKNOWN_VALUE)) {
            if (-1 != osArch.indexOf("64")) {
                if (File.separatorChar == '\\') {
                    platform = "intel-win64";
                }
                else if (osName.equalsIgnoreCase("Linux")) {
                    platform = "intel-linux64";
                }
                else if (osName.equalsIgnoreCase("Mac OS X")) {
                    platform = "intel-macosx64";
                }
            }
            else if (osArch.indexOf("86") != -1) {
                if (File.separatorChar == '\\') {
                    platform = "intel-win";
                }
                else if (osName.equalsIgnoreCase("Linux")) {
                    platform = "intel-linux";
                }
                else if (osName.equalsIgnoreCase("Mac OS X")) {
                    platform = "intel-macosx";
                }
            }
            else if (osArch.equals("sparc")) {
                if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS")) {
                    platform = "sparc-solaris";
                }
            }
            else if (osArch.equals("sparcv9")) {
                if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS")) {
                    platform = "sparc-solaris64";
                }
            }
            else if (osArch.toUpperCase().startsWith("PA-RISC") || osArch.toUpperCase().startsWith("PA_RISC")) {
                if (osName.equalsIgnoreCase("HP-UX")) {
                    platform = "pa_risc-hpux";
                }
            }
            else if (osArch.equals("alpha")) {
                platform = "alpha-osf1";
            }
            else if (osName.equalsIgnoreCase("aix")) {
                platform = "ppc-aix";
            }
            else if (osName.equalsIgnoreCase("Mac OS X")) {
                platform = "ppc-macosx";
            }
        }
    }

	WSProxyInfo() {
        setDefaultBitness();
	}

	/**
	 * The bitness given here replaces the default that the five-argument constructor set.
	 */
	WSProxyInfo(String key,String ws, String dir, String host, String port, String bitness) {
        this(key,ws,dir,host,port);
		setBitness(bitness);
	}
	WSProxyInfo(String key,String ws, String dir, String host, String port) {

    // The default bitness is set first, so the six-argument constructor can override it
    // afterwards.
    setDefaultBitness();
    setWebserver(ws);

    if (dir != null)  setWebServerDirectory(dir);

    setHost(host);
    setServerConnectport(port);
    setKey(key);
}


    /**
     * Only intel-win gets bitness32; intel-win64 and every other platform, Unknown included, get
     * bitness64.
     */
    private void setDefaultBitness() {

        if (platform.equals("intel-win64"))
        bitnessValue = "bitness64";
        else if (platform.equals("intel-win"))
        bitnessValue = "bitness32";
        else
            bitnessValue = "bitness64"; // default for non-Windows platforms
    }



	/**
	 * Set webServerDirectory
	 */
	void setWebServerDirectory(String dir) {
		webServerDir = dir;
	}

	void setWebserver(String webserver) {
		this.webserver = webserver;
	}

	String getWebServer() {
		return webserver;
	}

	void setHost(String host) {
		this.host = host;
	}

	String getHost() {
		return host;
	}

	void setBitness(String bitness) {
		this.bitnessValue = bitness;
	}
	String getBitness() {
		return bitnessValue;
	}

	void setServerConnectport(String serverConnectport) {
		this.serverConnectport = serverConnectport;
	}

	void setKey(String k) {
		key = k;
	}

	String getServerConnectport() {
		return serverConnectport;
	}


	/**
	 * Get result string
	 */
	@Override
	public String toString() {
         // webserver must be set, or this call throws. Apache entries leave out bitness and give
         // four fields; any other server gives five, e.g. "IIS,dir,localhost,7071,bitness64".
         // Unset fields print as "null".
         if(webserver.equalsIgnoreCase("Apache"))
        {
            return webserver   + "," + webServerDir +  "," + host  + "," + serverConnectport;
        }
		return webserver   + "," + webServerDir +  "," + host  + "," + serverConnectport + "," + bitnessValue;
	}

	/**
	 * Get webserver directory
	 */
	String getWebServerDir() {
		return webServerDir;
	}

	/**
	 * Matching ignores case. Unmatched codes return lowercase "unknown", which differs from
	 * UNKNOWN_VALUE.
	 */
	String getWebServerDisplay(String wsCode) {
		if ( wsCode.equalsIgnoreCase(WS_IIS) )
			return WS_IIS_DISPLAY;
		else if ( wsCode.equalsIgnoreCase(WS_APACHE) )
			return WS_APACHE_DISPLAY;
		return "unknown";
	}

	/**
	 * The directory is returned as stored, whatever the server type.
	 */
	String formatWebServerDir() {
		try {
			if (getWebServer().equals(WS_IIS)) {
			}

		} catch (Exception e) {
		}
		return webServerDir;

	}
    boolean isWindows() {
        // Names starting "Windows 9" are excluded, so "Windows 98" gives false while "Windows 10"
        // gives true.
        if (osName.equals("Windows NT")
                || osName.equals("Windows 2000")
                || osName.equals("Windows XP")
                || (osName.startsWith("Windows ") && !osName
                        .startsWith("Windows 9"))) {
            return true;
        }
        return false;
    }

	/**
	 * Windows platforms list IIS then Apache, but only when isWindows also agrees. Linux, SPARC
	 * Solaris and Intel macOS list Apache alone. Every other platform, Unknown included, gets an
	 * empty vector.
	 */
	Vector getSupportedWebServers() {
        Vector list = new Vector();
        if (platform.equals("intel-win") || platform.equals("intel-win64")) {
            if (isWindows())
            {
                list.addElement(this.getWebServerDisplay(WS_IIS));
                list.addElement(this.getWebServerDisplay(WS_APACHE));
            }
        } else if (platform.equals("intel-linux") || platform.equals("intel-linux64")) {
            list.addElement(this.getWebServerDisplay(WS_APACHE));
        } else if (platform.equals("sparc-solaris")) {
            list.addElement(this.getWebServerDisplay(WS_APACHE));
        } else if (platform.equals("sparc-solaris64"))
            list.addElement(this.getWebServerDisplay(WS_APACHE));
        else if (platform.equals("intel-macosx") || platform.equals("intel-macosx64"))
            list.addElement(this.getWebServerDisplay(WS_APACHE));
		return list;
	}

	/**
	 * Get the web server name on the basis of string displayed to user
	 */
	String getSelectedWebServer(Object displayName) {
		// The match is exact and case-sensitive against the display text, unlike
		// getWebServerDisplay. Anything else returns "Unknown".
		if (displayName.equals(WS_IIS_DISPLAY))
			return WS_IIS;
		if (displayName.equals(WS_APACHE_DISPLAY))
			return WS_APACHE;
		return UNKNOWN_VALUE;
	}

	String getResourcePath() throws Exception {
		// On 64 bit windows with 32 bit bitness, use 32 bit webserver plugins
		if (platform.equals("intel-win64") && bitnessValue.equals("bitness32"))
			return webserver  + "/" + "intel-win";
		// For example, Apache on intel-linux64 gives "Apache/intel-linux64", and IIS on
		// intel-win64 with bitness32 gives "IIS/intel-win".
		return webserver  + "/" + platform;
	}

	String getSharedResourcePath() {
		// On 64 bit windows with 32 bit bitness, use 32 bit webserver plugins
		if (this.platform.equals("intel-win64")
				&& this.bitnessValue.equals("bitness32"))
		return "common/intel-win";
		// Applies the same bitness rule as getResourcePath, but under a "common" prefix instead of
		// the server name.
		return "common/" + platform;
	}

	boolean isSupportedWebServer(String wsCode) {
		String displayName = getWebServerDisplay(wsCode);
		// The supported list is rebuilt on each call. An unrecognised code maps to "unknown",
		// which never appears in that list, so the result is false.
		return getSupportedWebServers().contains(displayName);
	}

    String getPlatform() {
        // platform is static, so every instance returns the same value.
        return this.platform;
    }

	String getKey() {
		return key;
	}

    void setIsRemove(boolean remove) {
        this.isRemove = remove;
    }

    boolean isRemove() {
       return isRemove;
    }

    void setRemoveAll(boolean isRemoveAll) {
       this.isRemoveAll = isRemoveAll;
    }
    boolean isRemoveAll() {
       return isRemoveAll;
    }

	public void setConnectionPoolSize(String connectionPoolSize) {
        this.connectionPoolSize = connectionPoolSize;
	}

	public String getConnectionPoolSize() {
		// Falls back to "10" when no pool size has been set.
		if(connectionPoolSize != null) {
			return connectionPoolSize;
		}else {
			return "10";
		}
	}
 /**
  * Both version numbers read 0 until they are set.
  */
 public int getWSMajorVersion() {
	return majorVersion;
	}

public int getWSMinorVersion() {
	return minorVersion;
}

	public void setWSMajorVersion(int mjVer) {
		majorVersion = mjVer;
    }

    public void setWSMinorVersion(int mnVer) {
		minorVersion = mnVer;
    }
}
