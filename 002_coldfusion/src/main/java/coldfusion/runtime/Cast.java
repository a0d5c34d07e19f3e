package coldfusion.runtime;

/**
 * The conversions of page values.
 */
public class Cast {

	public static String _String(Object value) {
		return value == null ? "" : value.toString();
	}
}
