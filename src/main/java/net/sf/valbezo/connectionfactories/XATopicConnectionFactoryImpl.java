/*
 * Combines the topic domain with XA support. createTopicConnection passes false and
 * createXATopicConnection passes true to the inherited createConnection, and each casts the
 * allocated handle to the interface it declares. Both pairs go through the same ConnectionManager
 * and ManagedConnectionFactory, so the flag in the request info is the only difference in what is
 * asked for. The createXAConnection methods inherited from XAConnectionFactoryImpl also remain
 * callable.
 */
package net.sf.valbezo.connectionfactories;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.LogHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XATopicConnectionFactoryImpl extends XAConnectionFactoryImpl implements XATopicConnectionFactory
{
	// Class fields

	private static final Log log = LogFactory.getLog(XATopicConnectionFactoryImpl.class);

	/**
	 * UID for this version of the class.
	 */
	private static final long serialVersionUID = 5355273226715466737L;

	// Constructors

	public XATopicConnectionFactoryImpl(Configuration configuration, ManagedConnectionFactory managedConnectionFactory, ConnectionManager connectionManager)
	{
		super(configuration, managedConnectionFactory, connectionManager);

		LogHelper.logMethod(log, toObjectString(), "XATopicConnectionFactoryImpl(Map), configuration = " + configuration + ", managedConnectionFactory = " + managedConnectionFactory + ", connectionManager = " + connectionManager);
	}

	// Implementing TopicConnectionFactory methods

	public TopicConnection createTopicConnection()
		throws JMSException
	{
		LogHelper.logMethod(log, toObjectString(), "createTopicConnection()");

		// This is a plain request even on this XA factory; a handle that does not implement
		// TopicConnection makes the cast throw ClassCastException.
		return (TopicConnection)createConnection(false);
	}

	public TopicConnection createTopicConnection(String userName, String password)
		throws JMSException
	{
		// The password text is never logged, only its null and non-empty checks, and neither
		// credential reaches the allocation.
		LogHelper.logMethod(log, toObjectString(), "createTopicConnection(String, String), userName = " + userName + ", password == null = " + (password == null) + ", password.length() > 0 = " + ((password != null) && (password.length() > 0)));

		// TODO: at the moment we always ignore the passed-in data, but is this correct?
		return (TopicConnection)createConnection(false);
	}
	
	// Implementing XATopicConnectionFactory methods

	public XATopicConnection createXATopicConnection()
		throws JMSException
	{
		LogHelper.logMethod(log, toObjectString(), "createXATopicConnection()");
		
		// The true flag asks for an XA connection, and the returned handle must implement
		// XATopicConnection or the cast fails.
		return (XATopicConnection)createConnection(true);
	}

	public XATopicConnection createXATopicConnection(String userName, String password)
		throws JMSException
	{
		// As with the no-argument form, an XA allocation is made; the supplied user name and
		// password are only logged.
		LogHelper.logMethod(log, toObjectString(), "createXATopicConnection(String, String), userName = " + userName + ", password == null = " + (password == null) + ", password.length() > 0 = " + ((password != null) && (password.length() > 0)));

		// TODO: at the moment we always ignore the passed-in data, but is this correct?
		return (XATopicConnection)createConnection(true);
	}
}
