/*
 * Provides a JMS connection factory that does not open connections itself but asks a JCA
 * ConnectionManager to allocate them from a ManagedConnectionFactory. Every public create method
 * funnels into the protected createConnection(boolean). That method puts the XA flag in a
 * ConnectionRequestInfoImpl and rethrows a ResourceException as a JMSException. Subclasses reuse
 * it with true for XA variants and cast the returned handle to a narrower interface. The JNDI
 * Reference is kept apart from this path and stays null until setReference is called.
 */
package net.sf.valbezo.connectionfactories;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.DropboxMQJMSException;
import net.sf.valbezo.LogHelper;
import net.sf.valbezo.resource.spi.ConnectionRequestInfoImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionFactoryImpl implements ConnectionFactory, Referenceable, Serializable
{
	// Class fields

	private static final Log log = LogFactory.getLog(ConnectionFactoryImpl.class);

	/**
	 * UID for this version of the class.
	 */
	private static final long serialVersionUID = -7075915411268593303L;

	// Instance fields
	
	private final Configuration configuration;
	
	private final ManagedConnectionFactory managedConnectionFactory;

	private final ConnectionManager connectionManager;

	private Reference reference = null;

	// Constructors

	public ConnectionFactoryImpl(Configuration configuration, ManagedConnectionFactory managedConnectionFactory, ConnectionManager connectionManager)
	{
		super();

		LogHelper.logMethod(log, toObjectString(), "ConnectionFactoryImpl(), configuration = " + configuration + ", managedConnectionFactory = " + managedConnectionFactory + ", connectionManager = " + connectionManager);

		this.configuration = configuration;

		this.managedConnectionFactory = managedConnectionFactory;
		
		this.connectionManager = connectionManager;
	}

	// Implementing ConnectionFactory methods

	public Connection createConnection()
		throws JMSException
	{
		LogHelper.logMethod(log, toObjectString(), "createConnection()");

		return createConnection(false);
	}

	protected Connection createConnection(boolean xaRequested)
		throws JMSException
	{
		LogHelper.logMethod(log, toObjectString(), "createConnection(), xaRequested = " + xaRequested);

		try
		{
			// The cast fails with ClassCastException if the handle supplied through the connection
			// manager is not a javax.jms.Connection.
			return (Connection)connectionManager.allocateConnection(managedConnectionFactory, new ConnectionRequestInfoImpl(xaRequested));	
		}
		catch (ResourceException exception)
		{
			// Rewrapped so the failure fits the JMSException signature of the JMS create methods.
			throw new DropboxMQJMSException(exception);
		}
	}
	
	public Connection createConnection(String userName, String password)
		throws JMSException
	{
		// The password is logged only as null and non-empty checks, and neither credential reaches
		// the allocation below.
		LogHelper.logMethod(log, toObjectString(), "createConnection(String, String), userName = " + userName + ", password == null = " + (password == null) + ", password.length() > 0 = " + ((password != null) && (password.length() > 0)));

		// TODO: at the moment we always ignore the passed-in data, but is this correct?
		return createConnection(false);
	}

	// Implementing Referenceable method

	public Reference getReference()
		throws NamingException
	{
		LogHelper.logMethod(log, toObjectString(), "getReference() = " + reference);

		return reference;
	}

	public void setReference(Reference reference)
	{
		LogHelper.logMethod(log, toObjectString(), "setReference(), reference = " + reference);

		this.reference = reference;
	}

	// Protected methods

	protected Configuration getConfiguration()
	{
		return configuration;
	}
	
	protected ManagedConnectionFactory getManagedConnectionFactory()
	{
		return managedConnectionFactory;
	}
	
	protected ConnectionManager getConnectionManager()
	{
		return connectionManager;
	}

	/**
	 * Final and based on Object.toString, so log lines name the instance by class name and hash
	 * code even if a subclass overrides toString. The constructor can call it before any field is
	 * assigned.
	 */
	protected final String toObjectString()
	{
		return super.toString();
	}
}
