// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

public class FirstHelpProvider implements HelpContentProvider {
}
