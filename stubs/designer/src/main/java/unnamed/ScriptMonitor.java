// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

/** A check the design application runs while it opens a project; it may cancel the opening. */
public interface ScriptMonitor {
	void handleEvent(String check);

	boolean isCancelled();

	String getCancelMessage();
}
