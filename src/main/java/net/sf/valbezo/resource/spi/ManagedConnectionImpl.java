/*
 * Physical-connection wrapper for the connector framework: it asks its factory for a
 * ConnectionImpl handle, remembers the latest handle, and tells registered listeners when a handle
 * reports closing. The factory and default request info are fixed at construction, while the
 * handle field changes through getConnection, associateConnection, cleanup and destroy.
 * Transactions are not offered here, and both transaction getters throw.
 */
package net.sf.valbezo.resource.spi;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

import net.sf.valbezo.LogHelper;
import net.sf.valbezo.connections.ConnectionImpl;
import net.sf.valbezo.resource.spi.factories.AbstractManagedConnectionFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagedConnectionImpl implements ManagedConnection {
	private static final Log log =
		LogFactory.getLog( ManagedConnectionImpl.class );

	private final AbstractManagedConnectionFactory managedConnectionFactory;
	private final ConnectionRequestInfo connectionRequestInfo;
	/**
	 * An ArrayList: adding a listener twice makes it notified twice, and remove drops only one
	 * entry.
	 */
	private final List<ConnectionEventListener> listeners =
		new ArrayList<ConnectionEventListener>();
	/**
	 * Only the most recent handle is held; earlier handles from repeated getConnection calls are
	 * no longer tracked here.
	 */
	private ConnectionImpl connection = null;
	private PrintWriter logWriter = null;

	public ManagedConnectionImpl(
		final AbstractManagedConnectionFactory managedConnectionFactory,
		final ConnectionRequestInfo connectionRequestInfo ) {
		LogHelper.logMethod( log, toObjectString(),
			"ManagedConnectionImpl(), connectionRequestInfo = " +
				connectionRequestInfo );
		this.managedConnectionFactory = managedConnectionFactory;
		this.connectionRequestInfo = connectionRequestInfo;
	}

	public Object getConnection( final Subject subject,
		final ConnectionRequestInfo info ) throws ResourceException {
		LogHelper.logMethod( log, toObjectString(),
			"getConnection(), info = " + info );
		// A null info falls back to the constructor's; whichever is used must be a
		// ConnectionRequestInfoImpl or the cast throws ClassCastException.
		connection = managedConnectionFactory.createConnection( this,
			(ConnectionRequestInfoImpl)( info == null ?
				connectionRequestInfo : info ) );
		return connection;
	}

	public void connectionClosed( final ConnectionImpl closed ) {
		LogHelper.logMethod( log, toObjectString(),
			"connectionClosed(), closed = " + closed );
		final ConnectionEvent event =
			new ConnectionEvent( this, ConnectionEvent.CONNECTION_CLOSED );
		event.setConnectionHandle( closed );
		// Iterates a copy so a listener may add or remove listeners while being notified without a
		// ConcurrentModificationException.
		for ( final ConnectionEventListener listener :
			new ArrayList<ConnectionEventListener>( listeners ) ) {
			listener.connectionClosed( event );
		}
	}

	public void destroy() throws ResourceException {
		LogHelper.logMethod( log, toObjectString(), "destroy()" );
		// A close failure is wrapped in ResourceException, and that throw skips the reset below,
		// leaving the field set.
		if ( connection != null ) {
			try {
				connection.close();
			} catch ( JMSException e ) {
				throw new ResourceException( e );
			}
		}
		connection = null;
	}

	public void cleanup() {
		LogHelper.logMethod( log, toObjectString(), "cleanup()" );
		// Drops the handle without closing it, unlike destroy.
		connection = null;
	}

	public void associateConnection( final Object handle ) {
		LogHelper.logMethod( log, toObjectString(),
			"associateConnection(), handle = " + handle );
		// The handle must be a ConnectionImpl; it is re-pointed so that it refers to this managed
		// connection from now on.
		connection = (ConnectionImpl)handle;
		connection.setManagedConnection( this );
	}

	public void addConnectionEventListener(
		final ConnectionEventListener listener ) {
		listeners.add( listener );
	}

	public void removeConnectionEventListener(
		final ConnectionEventListener listener ) {
		listeners.remove( listener );
	}

	public XAResource getXAResource() throws ResourceException {
		throw new NotSupportedException(
			"XA is offered through XAConnection and XASession" );
	}

	public LocalTransaction getLocalTransaction() throws ResourceException {
		throw new NotSupportedException(
			"Local transactions are offered through transacted sessions" );
	}

	public ManagedConnectionMetaData getMetaData() {
		return new ManagedConnectionMetaData() {
			public String getEISProductName() { return "ValbeZo"; }

			public String getEISProductVersion() { return "1.0"; }

			public int getMaxConnections() { return 0; }

			public String getUserName() { return null; }
		};
	}

	public void setLogWriter( final PrintWriter logWriter ) {
		this.logWriter = logWriter;
	}

	public PrintWriter getLogWriter() { return logWriter; }

	/**
	 * Object's class-name-and-identity-hash string, used in log lines so instances can be told
	 * apart.
	 */
	final protected String toObjectString() { return super.toString(); }
}
