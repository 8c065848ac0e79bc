/*
 * Managed connection factory for topics: it creates the client-facing connection factory and, for
 * each managed connection, the physical connection, picking the XA or plain topic kind from the
 * request flag. Both paths pass the configuration returned by getConfigurationInstance, and the
 * configuration supplied to the constructor is handed to the superclass.
 */
package net.sf.valbezo.resource.spi.factories;

import javax.jms.JMSException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.InvalidPropertyException;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.LogHelper;
import net.sf.valbezo.connectionfactories.XATopicConnectionFactoryImpl;
import net.sf.valbezo.connections.ConnectionImpl;
import net.sf.valbezo.connections.TopicConnectionImpl;
import net.sf.valbezo.connections.XATopicConnectionImpl;
import net.sf.valbezo.resource.spi.ConnectionRequestInfoImpl;
import net.sf.valbezo.resource.spi.ManagedConnectionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XATopicManagedConnectionFactoryImpl extends AbstractManagedConnectionFactory {
    
  private static final long serialVersionUID = 6280427593168203725L;
  private static final Log log = LogFactory.getLog(XATopicManagedConnectionFactoryImpl.class);
  
  public XATopicManagedConnectionFactoryImpl() {
  	// Passes a null configuration to the superclass; what getConfigurationInstance then yields is
  	// decided there.
  	super(null);
    LogHelper.logMethod(log, this.toObjectString(), "XATopicManagedConnectionFactoryImpl()");
  }
  
  /**
   * Given a Configuration
   */
  public XATopicManagedConnectionFactoryImpl(final Configuration configuration) {
    super(configuration);
    LogHelper.logMethod(log, this.toObjectString(), "XATopicManagedConnectionFactoryImpl(), configuration = " + configuration);
  }
  
  /**
   * @see javax.resource.spi.ManagedConnectionFactory#createConnectionFactory(javax.resource.spi.ConnectionManager)
   */
  public Object createConnectionFactory(final ConnectionManager connectionManager) throws ResourceException {
  	LogHelper.logMethod(log, this.toObjectString(), "createConnectionFactory(), connectionManager = " + connectionManager);
  	// Builds an XATopicConnectionFactoryImpl from the configuration, this factory and the supplied
  	// manager; with DefaultConnectionManager each allocation creates a new managed connection.
  	return new XATopicConnectionFactoryImpl(getConfigurationInstance(), this, connectionManager);
  }
  
  /**
   * @see net.sf.valbezo.resource.spi.factories.AbstractManagedConnectionFactory#createConnection(net.sf.valbezo.resource.spi.ManagedConnectionImpl, net.sf.valbezo.resource.spi.ConnectionRequestInfoImpl)
   */
  public ConnectionImpl createConnection(final ManagedConnectionImpl managedConnection, 
																		     final ConnectionRequestInfoImpl connectionRequestInfo) 
																		     throws InvalidPropertyException {
  	LogHelper.logMethod(log, this.toObjectString(), "createConnection(), managedConnection = " + managedConnection + ", connectionRequestInfo = " + connectionRequestInfo);
  	
  	try {
  		// The request info must be non-null since its flag is read directly;
  		// ManagedConnectionImpl.getConnection supplies its own stored info when the caller passes
  		// null. True yields an XATopicConnectionImpl, false a TopicConnectionImpl.
  		if(connectionRequestInfo.isXARequested()) {
  			return new XATopicConnectionImpl(managedConnection, getConfigurationInstance());
  		}
  		else {
  			return new TopicConnectionImpl(managedConnection, getConfigurationInstance());
  		}
  	}
  	catch (final JMSException jmsException) {
  		// A JMSException during construction is rethrown as InvalidPropertyException with the
  		// original as cause, matching this method's declared exception.
  		throw new InvalidPropertyException("Couldn't create connection", jmsException);
  	}
  }
}
