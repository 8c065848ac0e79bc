/*
 * Combines the queue domain with XA support. Each method allocates through the inherited
 * createConnection, passing false for createQueueConnection and true for createXAQueueConnection,
 * and casts the handle to the requested interface. Both pairs share one ConnectionManager and
 * ManagedConnectionFactory, so which kind of connection comes back depends on the flag in the
 * request info and on the handle supplied for it. The createXAConnection methods inherited from
 * XAConnectionFactoryImpl stay available as well.
 */
package net.sf.valbezo.connectionfactories;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.LogHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XAQueueConnectionFactoryImpl extends XAConnectionFactoryImpl implements XAQueueConnectionFactory
{
	// Class fields

	private static final Log log = LogFactory.getLog(XAQueueConnectionFactoryImpl.class);

	/**
	 * UID for this version of the class.
	 */
	private static final long serialVersionUID = -3525866313767386758L;

	// Constructors

	public XAQueueConnectionFactoryImpl(Configuration configuration, ManagedConnectionFactory managedConnectionFactory, ConnectionManager connectionManager)
	{
		super(configuration, managedConnectionFactory, connectionManager);

		LogHelper.logMethod(log, toObjectString(), "XAQueueConnectionFactoryImpl(Configuration), configuration = " + configuration + ", managedConnectionFactory = " + managedConnectionFactory + ", connectionManager = " + connectionManager);
	}

	// Implementing QueueConnectionFactory methods

	public QueueConnection createQueueConnection()
		throws JMSException
	{
		LogHelper.logMethod(log, toObjectString(), "createQueueConnection()");
		
		// This is a non-XA request even though the factory is XA-capable; the handle must
		// implement QueueConnection or the cast throws ClassCastException.
		return (QueueConnection)createConnection(false);
	}
	
	public QueueConnection createQueueConnection(String userName, String password)
		throws JMSException
	{
		// The user name is logged, the password only as null and non-empty checks, and the
		// allocation below uses neither.
		LogHelper.logMethod(log, toObjectString(), "createQueueConnection(String, String), userName = " + userName + ", password == null = " + (password == null) + ", password.length() > 0 = " + ((password != null) && (password.length() > 0)));

		// TODO: at the moment we always ignore the passed-in data, but is this correct?
		return (QueueConnection)createConnection(false);
	}
	
	// Implementing XAQueueConnectionFactory methods
	
	public XAQueueConnection createXAQueueConnection()
		throws JMSException
	{
		LogHelper.logMethod(log, toObjectString(), "createXAQueueConnection()");
		
		// The XA flag is set here, and the resulting handle must implement XAQueueConnection or
		// the cast fails.
		return (XAQueueConnection)createConnection(true);
	}
	
	public XAQueueConnection createXAQueueConnection(String userName, String password)
		throws JMSException
	{
		// As in the other overloads, the credentials are only logged before the same XA allocation
		// as the no-argument form.
		LogHelper.logMethod(log, toObjectString(), "createXAQueueConnection(String, String), userName = " + userName + ", password == null = " + (password == null) + ", password.length() > 0 = " + ((password != null) && (password.length() > 0)));

		// TODO: at the moment we always ignore the passed-in data, but is this correct?
		return (XAQueueConnection)createConnection(true);
	}
}
