package coldfusion.tagext.html.form;

import coldfusion.runtime.ApplicationException;

/**
 * A grid without a query needs columns.
 */
public class GridNoColumnException extends ApplicationException {
}
