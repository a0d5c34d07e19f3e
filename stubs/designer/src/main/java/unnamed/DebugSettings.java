// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

/** Debug output, on with the system property ia.debug. */
public class DebugSettings {
	public static boolean isDebugEnabled() {
		return Boolean.getBoolean("ia.debug");
	}
}
