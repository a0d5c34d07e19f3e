package coldfusion.log;

/**
 * A named server log.
 */
public class Logger {

	private final String name;

	Logger(String name) {
		this.name = name;
	}
}
