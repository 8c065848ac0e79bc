/*
 * Adds the topic-domain JMS factory methods on top of ConnectionFactoryImpl. Both
 * createTopicConnection variants request a non-XA connection through the inherited
 * createConnection(false) and cast the allocated handle to TopicConnection. Allocation failures
 * arrive already wrapped as JMSException by the base class.
 */
package net.sf.valbezo.connectionfactories;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.LogHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TopicConnectionFactoryImpl extends ConnectionFactoryImpl implements TopicConnectionFactory
{
	// Class fields

	private static final Log log = LogFactory.getLog(TopicConnectionFactoryImpl.class);

	/**
	 * UID for this version of the class.
	 */
	private static final long serialVersionUID = -15423738426985954L;

	// Constructors

	public TopicConnectionFactoryImpl(Configuration configuration, ManagedConnectionFactory managedConnectionFactory, ConnectionManager connectionManager)
	{
		super(configuration, managedConnectionFactory, connectionManager);

		LogHelper.logMethod(log, toObjectString(), "TopicConnectionFactoryImpl(Map), configuration = " + configuration + ", managedConnectionFactory = " + managedConnectionFactory + ", connectionManager = " + connectionManager);
	}

	// Implementing TopicConnectionFactory methods

	public TopicConnection createTopicConnection()
		throws JMSException
	{
		LogHelper.logMethod(log, toObjectString(), "createTopicConnection()");
		
		// The cast throws ClassCastException if the handle returned through the connection manager
		// does not implement TopicConnection.
		return (TopicConnection)createConnection(false);
	}
	
	public TopicConnection createTopicConnection(String userName, String password)
		throws JMSException
	{
		// Only the user name is logged as text; the password appears only as its null and
		// non-empty checks, and neither value is passed on.
		LogHelper.logMethod(log, toObjectString(), "createTopicConnection(String, String), userName = " + userName + ", password == null = " + (password == null) + ", password.length() > 0 = " + ((password != null) && (password.length() > 0)));

		// TODO: at the moment we always ignore the passed-in data, but is this correct?
		return (TopicConnection)createConnection(false);
	}
}
