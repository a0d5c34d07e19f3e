/*
 * Pools JDBC connections for one configured database on top of ObjectPool, wrapping each physical
 * Connection in a JRunConnection that sends its close and error events back to this pool. A
 * request goes from requestConnection to checkOut, which retries _checkOut once a second until the
 * login timeout. Each attempt reuses an idle connection with matching credentials that passes
 * validation, or creates one through create and createPhysicalConnection. Returned connections
 * reach checkIn through connectionClosed and returnConnection, and failing ones are closed and
 * flagged first. A second map keyed by PooledStatementKey holds native prepared statements behind
 * soft references so they can be reused on the same physical connection.
 */
package coldfusion.server.j2ee.sql.pool;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.server.j2ee.pool.ObjectPool;
import coldfusion.server.j2ee.pool.PoolMetaData;
import coldfusion.server.j2ee.sql.JRunConnection;
import coldfusion.server.j2ee.sql.JRunDataSource;
import coldfusion.server.j2ee.sql.JRunPreparedStatement;
import coldfusion.sql.DatabaseConnectionException;
import coldfusion.util.RB;

import java.io.FilePermission;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.net.SocketPermission;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;

import org.apache.derby.jdbc.ClientDriver;

public class JDBCPool extends ObjectPool implements ConnectionEventListener
{
	private static final long serialVersionUID = 1L;

	private JRunDataSource datasource;
	private boolean deployedDataSource = false;
	/**
	 * Instance initializers run after the ObjectPool constructor returns, so this cast sees
	 * whatever that constructor left in metadata; every configuration read in this class goes
	 * through it.
	 */
	private JDBCPoolMetaData info = (JDBCPoolMetaData)metadata;

	/**
	 * Maps each PooledStatementKey to an ArrayList of StatementSoftRef; each list is guarded by
	 * synchronizing on the list itself, not on the pool.
	 */
	private Hashtable preparedStatementPool = new Hashtable();
	/**
	 * Receives StatementSoftRef objects once the collector clears their statements; drained by
	 * reapStatementRefQeue on each connection return.
	 */
	private ReferenceQueue refQ = new ReferenceQueue();

	/**
	 * Decrypts the stored password whenever info.isEncrypted() is true; created by initEncrypter
	 * during init.
	 */
	private TwoFishCryptor encrypter;

	/*
	 * Accept permission granted to SQL Server connections (named instances) when a
	 * security manager is active.
	 */
	private static final SocketPermission SQL_SERVER_NAMED_INSTANCE_ACCEPT_PERMISSION = new SocketPermission("*", "accept");
	
	public JDBCPoolMetaData getJDBCPoolMetaData() {
		return info;
	}

	/**
	 * Without a JNDI name no datasource is built, so getDataSource, checkOut and create all throw
	 * SQLException for this pool. Failures in init are printed and swallowed, so the object still
	 * exists when initialisation did not finish.
	 */
	public JDBCPool(PoolMetaData metad)
	{
		super(metad);
		if (null != info.getJNDIName())
			datasource = new JRunDataSource(info.getDbname(), info.getJNDIName());
		else
			System.out.println(RB.getString(this, "JDBCPool.noJNDI", info.getDbname()));
		try
		{
			init();
		}
		catch (Exception e)
		{
			System.err.println(RB.getString(this, "JDBCPool.initError"));
			System.err.println(e.getMessage());
		}
	}

	public void init() throws Exception
	{
		info.init();
		initEncrypter();

		// keep the initial connection SQL across the base pool initialisation
		String initConSQL = info.getInitialConnectionSql();
		super.init();
		// The initial pool SQL runs once on a freshly created connection, and that connection's
		// physical connection is then closed rather than added to the pool.
		if (info.getInitialPoolSql() != null)
		{
			try
			{
				JRunConnection pc = (JRunConnection) create();
				Connection c = pc.getPhysicalConnection();
				Statement s = c.createStatement();
				s.execute(info.getInitialPoolSql());
				s.close();
				c.close();
			}
			catch (SQLException sqe)
			{
				// The driver error is folded into the message text, which the constructor prints.
				throw new SQLException(RB.getString(this, "JDBCPool.initSQLError", sqe.toString()));
			}
		}
		info.setInitialConnectionSql(initConSQL);

		// With pooling disabled, statement pooling is switched off too, so returnPooledStatement
		// closes each statement instead of keeping it.
		if (info.isDisablePooling()) {
		   info.setPoolStatements(false);
		}
		deployDataSource();
	}

	public void setDataSource(JRunDataSource ds)
	{
		this.datasource = ds;
	}

	public DataSource getDataSource() throws SQLException
	{
		if (datasource == null) 
			throw new SQLException(RB.getString(this, "JDBCPool.noDataSource", info.getDbname()));
		else
			return (DataSource) datasource;
	}

	/**
	 * Sets the deployed flag only when an InitialContext can be built; if that throws, the error
	 * is printed and the flag keeps its previous value.
	 */
	public void deployDataSource()
	{
		if (datasource == null)
			return;
		try
		{
			InitialContext ic = new InitialContext();
			String name = info.getJNDIName();
			deployedDataSource = true;
		}
		catch (Exception e)
		{
			System.err.println(RB.getString(this, "JDBCPool.unableToBind", info.getJNDIName(), e.getMessage()));
		}
	}

	public void undeployDataSource()
	{
		if (datasource == null)
			return;
		try
		{
			deployedDataSource = false;
		}
		catch (Exception e)
		{
		}
	}

	public boolean isDataSourceDeployed()
	{
		return deployedDataSource;
	}

	public void initEncrypter()
	{
		encrypter = new TwoFishCryptor();
	}

	public String getDriver()
	{
		return info.getDriver();
	}

	public String getURL()
	{
		return info.getURL();
	}

	public String getUserName()
	{
		return info.getUserName();
	}

	public String getPassword()
	{
		return info.getPassword();
	}

	public int getIsolationLevel()
	{
		// READ_COMMITTED is the fallback when the metadata cannot yield an integer level.
		int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		try
		{
			isolationLevel = info.getIntIsolationLevel();
		}
		catch (Exception metaDataException)
		{
			System.err.println(metaDataException.getMessage());
		}
		return isolationLevel;
	}

	public boolean isUsingNativeResults()
	{
		return info.isNativeResults();
	}

	public String getTransactionDomain()
	{
		return info.getTransactionDomain();
	}

	/**
	 * Two pools are equal when URL, user name, password and driver strings all match; a null
	 * argument, a non-JDBCPool or any null field throws inside the try and yields false.
	 */
	public boolean equals(Object o)
	{
		try
		{
			JDBCPool p = (JDBCPool) o;
			if (!p.getURL().equals(this.getURL())
				|| !p.getUserName().equals(this.getUserName())
				|| !p.getPassword().equals(this.getPassword())
				|| !p.getDriver().equals(this.getDriver()))
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	public void checkCredentials(String username, String password)
		throws SQLException
	{
		// The stored password is decrypted first when encrypted, then compared as plain text; any
		// mismatch in user or password throws.
		String pw = (info.isEncrypted()) ? encrypter.decrypt(getPassword()) : getPassword();
		if (info.getUserName().equals(username) && pw.equals(password)){}
		else
		{
			throw new SQLException(RB.getString(this, "JDBCPool.credentialsFailed", username, password));
		}
	}

	public void connectionClosed(ConnectionEvent event)
	{
		returnConnection(((JRunConnection) event.getSource()));
	}

	public void connectionErrorOccurred(ConnectionEvent event)
	{
		// When removeOnExceptions is off, error events are ignored and the connection stays out
		// until it is closed normally.
		if (info.isRemoveOnExceptions())
		{
			JRunConnection pcon = (JRunConnection) event.getSource();
			// do not reclose a connection if it's already reported a problem!
			if (pcon.isConnectionError())
				return;

			// closing the physical connection - it is bad news
			try
			{
				Connection c = pcon.getPhysicalConnection();
				c.close();
			}
			catch (SQLException e)
			{
				// if we can't close a physical connection
				// it's dead, so this is ok
			}
			finally
			{
				// now, tell the pooled connection object
				// that it is bad so it is not reused
				// and then return it to the pool
				pcon.setConnectionError(true);
				returnConnection(pcon);
				System.out.println(RB.getString(this, "JDBCPool.removedOnException", info.getDbname()));
			}
		}
	}

	protected synchronized Object checkOut(
		String username,
		String password)
		throws Exception
	{
		Object obj = null;
		// if loginTimeout has been set on datasource, use that
		// how often to try it is not set anywhere, so set it to 1 second
		// Will try the default of 30 seconds...
		int timeout = getDataSource().getLoginTimeout();
		if (timeout < 1)
			timeout = 30;

		for (int i = 0; i < timeout; i++)
		{
			obj = _checkOut(username, password);
			if (obj != null)
				return obj;
			else
				this.wait(1000);
		}
		throw new DatabaseConnectionException(
			new Exception("Timeout trying to create pooled connection for " + info.getName()));
	}

	/**
	 * Returns an idle connection, a new one, or null when a hard maximum is reached with nothing
	 * idle. The unlocked map holds idle connection to timestamp; oldest tracks the smallest
	 * timestamp among the entries visited so far.
	 */
	protected synchronized Object _checkOut(
		String username,
		String password)
		throws Exception
	{
		long now = System.currentTimeMillis();
		Object o = null;
		Iterator itr = unlocked.entrySet().iterator();
		Map.Entry oldest = null;

		if (unlocked.size() > 0)
		{
			while(itr.hasNext())
			{
				Map.Entry entry = (Map.Entry)itr.next();
				o = entry.getKey();
				if(oldest == null)
					oldest = entry;
				else
				{
					Long maxg = (Long)oldest.getValue();
					Long thisguy = (Long)entry.getValue();
					if(maxg.compareTo(thisguy) > 0)
						oldest = entry;
				}

				if (holdingLock(o))
				{
					o = null;
					continue;
				}
				else
				{
					// A connection opened under other credentials is left idle for a later request
					// with those credentials.
					if (!matchSecurityInfo(username, password, o))
					{
						o = null;
						continue;
					}
					else
					{
						// A valid match moves from unlocked to locked with the current time and
						// ends the scan.
						if (validate(o))
						{
							itr.remove();
							locked.put(o, new Long(now));
							break;
						}
						else
						{
							// An invalid connection is dropped from the count and closed, and the
							// scan continues with the next idle one.
							count--;
							itr.remove();
							expire(o);
							o = null;
						}
					}
				}
			}
		}
		if (o != null)
			return o;
		else 
		{
			// Below the maximum a new connection is created and counted.
			if (count < metadata.getMaximumSize())
			{
				o = create(username, password);
				locked.put(o, new Long(now));
				count++;
				return o;
			}
			else
			{
				// At the maximum with idle connections of other credentials, the oldest visited
				// one is closed and replaced, so count is unchanged. Example: maximum 2, count 2,
				// one idle connection for user a, request for b: that idle one is expired and a
				// new b connection is created, count stays 2.
				if(unlocked.size() > 0)
				{
					Object oldConn = oldest.getKey();
					unlocked.remove(oldConn);
	            	expire(oldConn);
	            	o = create(username, password);
	            	locked.put(o, new Long(now));
	            	return o;
				}
				else
				{
					// A soft maximum lets count grow past the limit; otherwise null makes checkOut
					// wait and retry.
					if (metadata.isMaximumSoft())
					{
						o = create(username, password);
						locked.put(o, new Long(now));
						count++;
						return o;
					}
					else
						return null;
				}
			}
		}
	}

	protected boolean holdingLock(Object o)
	{
		try
		{
			JRunConnection connection = (JRunConnection) o;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Opens a connection with the configured user and password, decrypting the password when it is
	 * stored encrypted.
	 */
	protected Object create()
		throws SQLException
	{
		return create(
			info.getUserName(),
			(info.isEncrypted())
		? encrypter.decrypt(info.getPassword())
		: info.getPassword());
	}

	protected Object create(String username, String password)
		throws SQLException
	{
		int timeout = getDataSource().getLoginTimeout();
		Connection con = null;
		// A positive login timeout hands the connect to ConnectionRunner with that timeout;
		// otherwise the calling thread connects directly.
		if (timeout > 0)
		{
			ConnectionRunner cRun = new ConnectionRunner();
			con = cRun.fetchConnection(this, username, password, timeout);
		}
		else
		{
			con = createPhysicalConnection(username, password);
		}

		// Registering this pool as listener routes close and error events back to connectionClosed
		// and connectionErrorOccurred; the stored credentials are what matchSecurityInfo compares
		// later.
		JRunConnection pcon = new JRunConnection(con, this);
		pcon.addConnectionEventListener(this);
		pcon.setUsername(username);
		pcon.setPassword(password);
		return pcon;
	}

	protected Connection createPhysicalConnection(String username, String password) throws SQLException
	{
		if (info.getDriver() == null || info.getURL() == null)
			throw new SQLException(RB.getString(this, "JDBCPool.noDriver"));

		Connection con = null;
		try
		{
		// load the driver through the thread's context class loader
		final String drv = info.getDriver();
		// A new driver instance is loaded for each physical connection, through the current
		// thread's context class loader.
		final Driver d = (Driver) Class.forName(drv, true, (ClassLoader) Thread.currentThread().getContextClassLoader()).newInstance();
			
			// A driver that accepts the URL is called directly with a Properties object; otherwise
			// the connection comes from DriverManager.
			if (d.acceptsURL(info.getURL()))
			{
				final Properties p = new Properties();
				// A null user or password is never put into the properties.
				if (username != null){
					if (d instanceof ClientDriver) {   // Derby network client: skip empty user
						if (username.length() > 0) p.put("user", username);
					}
					else p.put("user", username);
				}
				if (password != null){
					if (d instanceof ClientDriver) {   // Derby network client: skip empty password
						if (password.length() > 0) p.put("password", password);
					}
					else p.put("password", password);
				}
	
	        	// Only under a security manager and for this URL prefix is the connect wrapped in
	        	// a privileged action.
	        	if (System.getSecurityManager() != null && this.info.getURL().startsWith("jdbc:macromedia:sqlserver://")) {
	        		// Grant the SQL Server accept permission and, when available,
	        		// read permission on WEB-INF/classes.
	        		Permission[] additionalPerms = null;
		       		try {
		           		FilePermission webInfPerm = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getWebInfClassesReadPermission();
		           		if (webInfPerm != null) {
			           		additionalPerms = new Permission[2];
			           		additionalPerms[0] = SQL_SERVER_NAMED_INSTANCE_ACCEPT_PERMISSION;
			           		additionalPerms[1] = webInfPerm;
		           		}
		           		else {
			           		additionalPerms = new Permission[1];
			           		additionalPerms[0] = SQL_SERVER_NAMED_INSTANCE_ACCEPT_PERMISSION;
		           		}
		       		}
		       		catch(Exception e) {
		           		additionalPerms = new Permission[1];
		           		additionalPerms[0] = SQL_SERVER_NAMED_INSTANCE_ACCEPT_PERMISSION;
		       		}
	        		
	        	   	// The three-argument doPrivileged form asserts only the listed permissions
	        	   	// rather than all of this code's permissions.
	        	   	con = (Connection) AccessController.doPrivileged(new PrivilegedExceptionAction<Connection>() {
						public Connection run() throws SQLException
						{
							return d.connect(info.getURL(), p);
						}
					}, null, additionalPerms);
	        	} else {
	        		con = d.connect(info.getURL(), p);
	        	}
			}
			else if (System.getSecurityManager() != null && info.getURL().startsWith("jdbc:macromedia:sqlserver://")) {
				// Grant the SQL Server accept permission and, when available,
				// read permission on WEB-INF/classes.
				Permission[] additionalPerms = null;
	       		try {
	           		FilePermission webInfPerm = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getWebInfClassesReadPermission();
	           		if (webInfPerm != null) {
		           		additionalPerms = new Permission[2];
		           		additionalPerms[0] = SQL_SERVER_NAMED_INSTANCE_ACCEPT_PERMISSION;
		           		additionalPerms[1] = webInfPerm;
	           		}
	           		else {
		           		additionalPerms = new Permission[1];
		           		additionalPerms[0] = SQL_SERVER_NAMED_INSTANCE_ACCEPT_PERMISSION;
	           		}
	       		}
	       		catch(Exception e) {
	           		additionalPerms = new Permission[1];
	           		additionalPerms[0] = SQL_SERVER_NAMED_INSTANCE_ACCEPT_PERMISSION;
	       		}

				// Same privileged path as above, but through DriverManager because the loaded
				// driver did not accept the URL.
				con = (Connection) AccessController.doPrivileged(new PrivilegedExceptionAction<Connection>() {
					public Connection run() throws SQLException
					{
						return DriverManager.getConnection(info.getURL(), username, password);
					}
				}, null, additionalPerms);
			}
			else
			{
		        con = DriverManager.getConnection(info.getURL(), username, password);
			}

			// A driver that rejects the isolation level leaves the connection at its own default.
			try {
				con.setTransactionIsolation(info.getIntIsolationLevel());
			} catch (Exception exc) { }

			// A failing initial connection SQL closes the connection and throws a
			// RuntimeException, which the generic catch below turns into a SQLException with the
			// same message.
			if (info.getInitialConnectionSql() != null)
			{
				try {
					java.sql.Statement s = con.createStatement();
					s.execute(info.getInitialConnectionSql());
					s.close();
				} catch (SQLException sqe) {
					con.close();
					throw new RuntimeException("Init SQL Suffered a SQLException: " + sqe);
				}
			}
		}
		catch (ClassNotFoundException cnfex)
		{
			System.err.println(
				RB.getString(this, "JDBCPool.noDriverFound", info.getDbname()));
			System.err.println(cnfex.getMessage());
			// A driver class that cannot be loaded is reported as a SQLException naming the
			// database.
			throw new SQLException(
				RB.getString(
					this, "JDBCPool.noDriverFound", info.getDbname(), cnfex.getMessage()));
		}
		catch (SQLException sqlex)
		{
			String emesg = RB.getString(this, "JDBCPool.driverError", sqlex.toString());
			System.err.println(emesg);
			System.err.println(sqlex.getMessage());
			// Driver SQL errors are logged and rethrown unchanged so their SQL state survives.
			throw sqlex;
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
			throw new SQLException(e.getMessage());
		}
		return con;
	}

	public boolean validateJRunConnection(JRunConnection jcon)
	{
		return validate(jcon);
	}

	protected boolean matchSecurityInfo(
		String username,
		String password,
		Object conn)
	{
		boolean matched = false;
		JRunConnection pcon = (JRunConnection) conn;
		// Objects.equals treats two nulls as a match, so a connection created without credentials
		// serves requests without credentials.
		if (java.util.Objects.equals(username, pcon.getUsername())
			&& java.util.Objects.equals(password, pcon.getPassword()))
		{
			matched = true;
		}
		return matched;
	}

	/**
	 * A connection is valid when it is not flagged as errored and its physical connection is open;
	 * with validation enabled it must also pass isValid or the validation query.
	 */
	protected boolean validate(Object o)
	{
		boolean valid = false;

		JRunConnection pcon = (JRunConnection) o;
		try
		{
			if ((!pcon.isConnectionError()) && (!pcon.getPhysicalConnection().isClosed()))
				valid = true;
		}
		catch (SQLException e) {
		}

		if (valid && info.getValidateConnection())
		{
			if (pcon.isJDBC4Supported()) {
				// Use JDBC 4.0 API isValid to check if connection is valid or not
				valid = pcon.isValid(10);	// validation timeout of 10 seconds
			} else {
				// Without a validation query the open-and-not-errored check alone decides.
				if (info.getValidationQuery() == null || info.getValidationQuery().equals("")) return valid;

				valid = false;
				Connection con = null;
				Statement vs = null;
				ResultSet rs = null;
				try
				{
					con = pcon.getPhysicalConnection();
					vs = con.createStatement();
					vs.setQueryTimeout(10);  // set timeout to 10 sec
					vs.execute(info.getValidationQuery());
					// The query result is never read; any exception from the driver leaves valid
					// false.
					valid = true; // only reach here if no exception from driver
				}
				catch (Exception e) {
				}
				finally {
					// Only the statement is closed here; the physical connection stays open
					// because it belongs to the pooled connection being tested.
					closeResources(vs, rs);
				}
			}
		}
		return valid;
	}

	protected void expire(Object o)
	{
		JRunConnection pcon = null;
		try
		{
			pcon = (JRunConnection) o;
			// Deregistering first keeps this pool from receiving events for a connection it is
			// discarding; any failure while closing is ignored.
			pcon.removeConnectionEventListener(this);
			pcon.close();
		}
		catch (Exception e) {}
		o = null;
	}

	/**
	 * Unlike expire, closes the physical connection directly instead of the JRunConnection
	 * wrapper.
	 */
	public void closeConnection(Object o)
	{
		JRunConnection pcon = null;
		try
		{
			pcon = (JRunConnection) o;
			pcon.removeConnectionEventListener(this);
			pcon.getPhysicalConnection().close();
		}
		catch (Exception e) {}
		o = null;
	}

	public Connection requestConnection() throws SQLException
	{
		try
		{
			// Checks out with the configured credentials and hands back the wrapper's logical
			// connection handle, not the physical one.
			JRunConnection pcon = (JRunConnection) checkOut(info.getUserName(), (info.isEncrypted()) ? encrypter.decrypt(info.getPassword()): info.getPassword());
			Connection c = pcon.getConnection();
			return c;
		}
		catch (SQLException sqle)
		{
			System.err.println(sqle.getMessage());
			throw sqle;
		}
		catch (Exception e)
		{
			// Non-SQL failures, including the checkOut timeout, are logged and rethrown as a
			// SQLException carrying only the message.
			System.err.println(
				RB.getString(this, "JDBCPool.nonSQLError", info.getDbname()));
			System.err.println(e.getMessage());
			SQLException se = new SQLException(e.getMessage());
			throw se;
		}
	}

	public Connection requestConnection(String username, String password)
		throws SQLException
	{
		try
		{
			JRunConnection pcon = (JRunConnection) checkOut(username, password);
			Connection c = pcon.getConnection();
			return c;
		}
		catch (SQLException sqle)
		{
			System.err.println(sqle.getMessage());
			throw sqle;
		}
		catch (Exception e)
		{
			System.err.println(
				RB.getString(this, "JDBCPool.nonSQLError", info.getDbname()));
			System.err.println(e.getMessage());
			throw new SQLException(e.getMessage());
		}
	}

	public void returnConnection(JRunConnection pcon)
	{
		// Only a connection whose clean() succeeds goes back to the idle set; every return also
		// drains cleared statement references.
		if (pcon.clean())
			checkIn(pcon);
		reapStatementRefQeue();
	}

	/**
	 * Scans the list from the end, taking the most recently returned statement first, and returns
	 * only one opened on the given physical connection. The match is removed from the list so two
	 * callers never share it; cleared references and statements that throw are skipped, and null
	 * means prepare a new one.
	 */
	public PreparedStatement requestPooledStatement(
		PooledStatementKey poolKey,
		Connection physCon)
	{
		ArrayList statements =
			(ArrayList) preparedStatementPool.get(poolKey);
		if (statements != null && statements.size() > 0)
		{
			synchronized (statements) {
				int size = statements.size();
				for (int i=size; i>0; i--) {
					Reference ref = (Reference) statements.get(i-1);
					PreparedStatement preparedStatement = (PreparedStatement) ref.get();
					try {
						if (preparedStatement != null && preparedStatement.getConnection() == physCon) {
							preparedStatement.clearParameters();
							statements.remove(ref);
							return preparedStatement;
						}
					}
					catch (SQLException e) {
						// statement no longer usable, try the next one
						continue;
					}
				}
 
				return null;
			}
		}

		return null;
	}

	public void returnPooledStatement(JRunPreparedStatement ps)
	{
		// Statements are kept only when statement pooling is on and the wrapper carries a key;
		// otherwise the native statement is closed.
		if (info.getPoolStatements() && ps.getPoolKey() != null)
		{
			PreparedStatement nativePreparedStmt = (PreparedStatement) ps.getNativePreparedStatement();
			List statements = (ArrayList) preparedStatementPool.get(ps.getPoolKey());
			if (statements == null) {
				statements = new ArrayList();
			}
			synchronized (statements) {
				// A soft reference lets the collector reclaim idle statements under memory
				// pressure; the key goes with it so the reaper can find its list.
				Reference ref = new StatementSoftRef(nativePreparedStmt, refQ, ps.getPoolKey());
				statements.add(ref);

				preparedStatementPool.put(ps.getPoolKey(), statements);
			}
		}
		else
		{
			closeStatement(ps.getNativePreparedStatement());
		}
	}

	/**
	 * Closes and removes every pooled statement opened on the given connection, and drops
	 * references already cleared. The first statement whose getConnection throws aborts the
	 * cleanup and rethrows.
	 */
	public void cleanPooledStatements(Connection con)
		throws SQLException
	{
		if (!info.getPoolStatements())
			return;

		Object[] prepStatementSets = preparedStatementPool.values().toArray();
		int setLength = prepStatementSets.length;
		for (int i = 0; i < setLength; i++)
		{
			ArrayList statementList = (ArrayList) prepStatementSets[i];
			synchronized (statementList) {
				// Iterating a copy lets entries be removed from the real list inside the loop.
				ArrayList statementListCopy = new ArrayList(statementList);  		// for ConcurrentModificationException
				int listLength = statementListCopy.size();

				for (int n = 0; n < listLength; n++)
				{
					Reference ref = (Reference) statementListCopy.get(n);
					PreparedStatement ps = (PreparedStatement) ref.get();

					if (ps != null)
					{
						Connection thisCon = null;
						try
						{
							thisCon = ps.getConnection();
						}
						catch (SQLException e)
						{
							System.err.println(
								RB.getString(
									JDBCPool.class,
									"JDBCPool.errorCleaningStatementPool",
									getPoolname())
									+ " "
									+ e.getMessage());
							throw e;
						}

						if (con.equals(thisCon))
						{
							try
							{
								ps.close();
							}
							catch (SQLException e)
							{
							}
							statementList.remove(ref);
						}
					}
					else
						statementList.remove(ref);
				}

				statementListCopy.clear();
			}
		}
	}

	private void reapStatementRefQeue()
	{
		if (!info.getPoolStatements())
			return;

		StatementSoftRef ref;
		// poll never blocks, so this only handles references already enqueued and returns when the
		// queue is empty.
		while ((ref = (StatementSoftRef) refQ.poll()) != null)
		{

			PreparedStatement pstmt = (PreparedStatement) ref.get();
			if (pstmt != null)
			{
				List list = (List) preparedStatementPool.get(ref.getKey());
				if (list != null)
				{
					synchronized (list) {
						list.remove(ref);
					}
				}
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
				}
			}
		}
	}

	public int numStatementPools()
	{
		return preparedStatementPool.size();
	}

	/**
	 * Builds a fresh key from the SQL text, so the count depends on PooledStatementKey equality
	 * and returns 0 when no list exists.
	 */
	public int numPooledStatements(String sql)
	{
		PooledStatementKey key = new PooledStatementKey(sql);
		ArrayList statements = (ArrayList) preparedStatementPool.get(key);
		return (statements != null) ? statements.size() : 0;
	}

	public void closeAllResources()
	{
		// The data source is marked undeployed before the base pool releases its connections.
		undeployDataSource();
		super.closeAllResources();
	}
	
	/**
	 * Closes the result set, statement and connection
	 */
	public static void closeResources(Connection con, Statement statement, ResultSet resultset){
			
		closeResultSet(resultset);    		
		closeStatement(statement);			
		closeConnection(con);
	}

	
	/**
	 * Closes the statement and result set
	 */
	public static void closeResources(Statement statement, ResultSet resultSet){
			
		closeResultSet(resultSet);    		
    	closeStatement(statement);		
	}
	 
	/**
	 * Closes the connection, ignoring errors.
	 */
	public static void closeConnection(Connection con){
		try{
			if (con != null) 
				con.close();
		}catch(SQLException e){
			// just eat it
		}
	}
	
	/**
	 * Closes the statement, ignoring errors.
	 */
	public static void closeStatement(Statement statement){
		try{
			if (statement != null) 
				statement.close();
		}catch(SQLException e){
			// just eat it
		}
	}	

	/**
	 * Closes the result set, ignoring errors.
	 */
	public static void closeResultSet(ResultSet rs){
		try{
			if (rs != null) 
				rs.close();
		}catch(SQLException e){
			// just eat it
		}
	}
	

	/**
	 * Soft reference to a native prepared statement that also carries its PooledStatementKey, so a
	 * dequeued reference can be removed from the right list.
	 */
	private static class StatementSoftRef extends SoftReference
	{
		private Object key;
		public StatementSoftRef(
			Object referent,
			ReferenceQueue q,
			Object key)
		{
			super(referent, q);
			this.key = key;
		}

		public Object getKey()
		{
			return this.key;
		}
	}
}
