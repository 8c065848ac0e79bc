/*
 * Non-XA managed connection factory that hands out TopicConnectionFactoryImpl handles and creates
 * TopicConnectionImpl connections for them. Every connection request that asks for XA is refused.
 * Configuration comes from the constructor or, when null, from the base class fallback.
 */
package net.sf.valbezo.resource.spi.factories;

import javax.jms.JMSException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.InvalidPropertyException;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.LogHelper;
import net.sf.valbezo.connectionfactories.TopicConnectionFactoryImpl;
import net.sf.valbezo.connections.ConnectionImpl;
import net.sf.valbezo.connections.TopicConnectionImpl;
import net.sf.valbezo.resource.spi.ConnectionRequestInfoImpl;
import net.sf.valbezo.resource.spi.ManagedConnectionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TopicManagedConnectionFactoryImpl 
	extends AbstractManagedConnectionFactory {
  
  private static final long serialVersionUID = -7664966745731199183L;
  private static final Log log = LogFactory.getLog(TopicManagedConnectionFactoryImpl.class);
  
  public TopicManagedConnectionFactoryImpl() {
    // Passing null makes every later getConfigurationInstance call build a Configuration from this
    // factory and its resource adapter.
    super(null);
    LogHelper.logMethod(log, this.toObjectString(), "TopicManagedConnectionFactoryImpl()");
  }
  
  /**
   * Given a Configuration
   */
  public TopicManagedConnectionFactoryImpl(final Configuration configuration) {
    super(configuration);
    LogHelper.logMethod(log, this.toObjectString(), "TopicManagedConnectionFactoryImpl(), configuration = " + configuration);
  }
  
  /**
   * @see javax.resource.spi.ManagedConnectionFactory#createConnectionFactory(javax.resource.spi.ConnectionManager)
   */
  public Object createConnectionFactory(final ConnectionManager connectionManager) throws ResourceException {
  	LogHelper.logMethod(log, this.toObjectString(), "createConnectionFactory(), connectionManager = " + connectionManager);
  	// The configuration is resolved at this moment, so with no explicit configuration the returned
  	// factory holds its own instance.
  	return new TopicConnectionFactoryImpl(getConfigurationInstance(), this, connectionManager);
  }
  
  /**
   * @see net.sf.valbezo.resource.spi.factories.AbstractManagedConnectionFactory#createConnection(net.sf.valbezo.resource.spi.ManagedConnectionImpl, net.sf.valbezo.resource.spi.ConnectionRequestInfoImpl)
   */
  public ConnectionImpl createConnection(final ManagedConnectionImpl managedConnection, 
																					final ConnectionRequestInfoImpl connectionRequestInfo) 
																					throws InvalidPropertyException {
  	LogHelper.logMethod(log, this.toObjectString(), "createConnection(), managedConnection = " + managedConnection + ", connectionRequestInfo = " + connectionRequestInfo);
  	
		// connectionRequestInfo must not be null because it is dereferenced here. The XA check
		// sits outside the try, so this exception reaches the caller unwrapped.
		if(connectionRequestInfo.isXARequested()) {
  		throw new InvalidPropertyException("XA connection requested from a non-XA connection factory");
  	}
  	
  	try {
  		// Without an explicit configuration, each connection receives a separately built
  		// Configuration.
  		return new TopicConnectionImpl(managedConnection, getConfigurationInstance());
  	}
  	catch (final JMSException jmsException) {
  		// The JMS failure is wrapped so it fits the declared InvalidPropertyException, keeping the
  		// original as the cause.
  		throw new InvalidPropertyException("Couldn't create connection", jmsException);
  	}
  }
}
