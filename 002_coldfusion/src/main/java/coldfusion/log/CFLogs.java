package coldfusion.log;

/**
 * The server's logs.
 */
public class CFLogs {

	public static final Logger SERVER_LOG = new Logger("server");
}
