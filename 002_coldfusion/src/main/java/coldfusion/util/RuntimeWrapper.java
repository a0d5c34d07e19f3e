package coldfusion.util;

/**
 * Carries a checked exception out of code that can't declare it.
 */
public class RuntimeWrapper extends RuntimeException {

	public RuntimeWrapper(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
