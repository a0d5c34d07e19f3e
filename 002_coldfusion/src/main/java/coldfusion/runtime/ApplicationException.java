package coldfusion.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The application errors a page can raise. Without a detail message, the message is the exception's
 * name in words ("BindAndQueryDisallowedException" reads "Bind and query disallowed"), followed by what its
 * public fields hold ("Invalid group field: ZONE"; where it has several, each under its name in words).
 */
public class ApplicationException extends RuntimeException {

	public ApplicationException() {
	}

	public ApplicationException(String message) {
		super(message);
	}

	@Override
	public String getMessage() {
		String message = super.getMessage();
		if (message != null)
			return message;
		List<Field> fields = new ArrayList<Field>();
		for (Field field : getClass().getDeclaredFields())
			if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()))
				fields.add(field);
		List<String> values = new ArrayList<String>();
		for (Field field : fields) {
			try {
				values.add((fields.size() > 1 ? words(field.getName()) + " = " : "") + field.get(this));
			} catch (IllegalAccessException e) {
			}
		}
		String words = words(getClass().getSimpleName().replaceAll("Exception$", ""));
		return Character.toUpperCase(words.charAt(0)) + words.substring(1) + (values.isEmpty() ? "" : ": " + String.join("; ", values));
	}

	private static String words(String name) {
		return name.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase();
	}
}
