/*
 * Supplies XA connections by calling the inherited createConnection with true, so the
 * ConnectionRequestInfoImpl carries the XA request to the ConnectionManager, and then casting the
 * handle to XAConnection. The plain createConnection methods inherited from ConnectionFactoryImpl
 * remain and still request non-XA connections. The class is the base for the queue and topic XA
 * factories.
 */
package net.sf.valbezo.connectionfactories;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.LogHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XAConnectionFactoryImpl extends ConnectionFactoryImpl implements XAConnectionFactory
{
	// Class fields

	private static final Log log = LogFactory.getLog(XAConnectionFactoryImpl.class);

	/**
	 * UID for this version of the class.
	 */
	private static final long serialVersionUID = -8701219529055151000L;

	// Constructors

	public XAConnectionFactoryImpl(Configuration configuration, ManagedConnectionFactory managedConnectionFactory, ConnectionManager connectionManager)
	{
		super(configuration, managedConnectionFactory, connectionManager);

		LogHelper.logMethod(log, toObjectString(), "XAConnectionFactoryImpl(Configuration), configuration = " + configuration + ", managedConnectionFactory = " + managedConnectionFactory + ", connectionManager = " + connectionManager);
	}

	// Implementing XAConnectionFactory methods

	public XAConnection createXAConnection()
		throws JMSException
	{
		LogHelper.logMethod(log, toObjectString(), "createXAConnection()");

		// Throws ClassCastException if the handle returned for an XA request is not an
		// XAConnection.
		return (XAConnection)createConnection(true);
	}

	public XAConnection createXAConnection(String userName, String password)
		throws JMSException
	{
		// The credentials are only logged, with the password reduced to two boolean checks, before
		// the same XA allocation as the no-argument form.
		LogHelper.logMethod(log, toObjectString(), "createXAConnection(String, String), userName = " + userName + ", password == null = " + (password == null) + ", password.length() > 0 = " + ((password != null) && (password.length() > 0)));

		// TODO: at the moment we always ignore the passed-in data, but is this correct?
		return (XAConnection)createConnection(true);
	}
}
