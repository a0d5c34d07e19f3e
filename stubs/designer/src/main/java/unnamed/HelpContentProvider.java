// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

/** A step of the help engine's reading of a help collection. */
public interface HelpContentProvider {
}
