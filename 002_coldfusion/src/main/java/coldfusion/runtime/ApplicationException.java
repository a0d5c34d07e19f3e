package coldfusion.runtime;

/**
 * The application errors a page can raise. Without a detail message, the message is the exception's
 * name in words ("BindAndQueryDisallowedException" reads "Bind and query disallowed").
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
		String name = getClass().getSimpleName().replaceAll("Exception$", "");
		String words = name.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase();
		return Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}
}
