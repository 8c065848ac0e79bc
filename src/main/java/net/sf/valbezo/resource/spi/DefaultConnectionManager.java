/*
 * Connection manager that allocates by asking the factory for a fresh managed connection and
 * returning that connection's handle, so nothing is reused across calls.
 */
package net.sf.valbezo.resource.spi;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

import net.sf.valbezo.LogHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used outside an application server: no pooling, a new managed connection
 * for each connection.
 */
public class DefaultConnectionManager implements ConnectionManager {
	private static final long serialVersionUID = 1L;
	private static final Log log =
		LogFactory.getLog( DefaultConnectionManager.class );

	public Object allocateConnection(
		final ManagedConnectionFactory managedConnectionFactory,
		final ConnectionRequestInfo connectionRequestInfo )
		throws ResourceException {
		LogHelper.logMethod( log, super.toString(),
			"allocateConnection(), connectionRequestInfo = " +
				connectionRequestInfo );
		// No Subject is passed, and the same request info goes both to creation and to
		// getConnection, where ManagedConnectionImpl falls back to its stored info only when given
		// null.
		return managedConnectionFactory.createManagedConnection( null,
			connectionRequestInfo ).getConnection( null, connectionRequestInfo );
	}
}
