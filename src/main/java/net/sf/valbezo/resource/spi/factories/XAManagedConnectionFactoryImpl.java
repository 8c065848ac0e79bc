/*
 * XA-capable managed connection factory that hands out XAConnectionFactoryImpl handles. Unlike the
 * topic factory, it serves both kinds of request, choosing the connection class from each
 * request's XA flag. A JMS failure while building a connection is reported as an
 * InvalidPropertyException.
 */
package net.sf.valbezo.resource.spi.factories;

import javax.jms.JMSException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.InvalidPropertyException;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.LogHelper;
import net.sf.valbezo.connectionfactories.XAConnectionFactoryImpl;
import net.sf.valbezo.connections.ConnectionImpl;
import net.sf.valbezo.connections.XAConnectionImpl;
import net.sf.valbezo.resource.spi.ConnectionRequestInfoImpl;
import net.sf.valbezo.resource.spi.ManagedConnectionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XAManagedConnectionFactoryImpl extends AbstractManagedConnectionFactory {

  private static final long serialVersionUID = -8898520458514738418L;
  private static final Log log = LogFactory.getLog(XAManagedConnectionFactoryImpl.class);
  
  public XAManagedConnectionFactoryImpl() {
  	// A null configuration defers to the base class, which builds one from this factory and its
  	// resource adapter on each request.
  	super(null);
    LogHelper.logMethod(log, this.toObjectString(), "XAManagedConnectionFactoryImpl()");
  }
  
  /**
   * Given a Configuration
   */
  public XAManagedConnectionFactoryImpl(final Configuration configuration) {
    super(configuration);
    LogHelper.logMethod(log, this.toObjectString(), "XAManagedConnectionFactoryImpl(), configuration = " + configuration);
  }
  
  /**
   * @see javax.resource.spi.ManagedConnectionFactory#createConnectionFactory(javax.resource.spi.ConnectionManager)
   */
  public Object createConnectionFactory(final ConnectionManager connectionManager) throws ResourceException {
  	LogHelper.logMethod(log, this.toObjectString(), "createConnectionFactory(), connectionManager = " + connectionManager);
  	// The configuration is resolved here, before the connection manager and this factory are
  	// handed to the new connection factory.
  	return new XAConnectionFactoryImpl(getConfigurationInstance(), this, connectionManager);
  }
  
  /**
   * @see net.sf.valbezo.resource.spi.factories.AbstractManagedConnectionFactory#createConnection(net.sf.valbezo.resource.spi.ManagedConnectionImpl, net.sf.valbezo.resource.spi.ConnectionRequestInfoImpl)
   */
  public ConnectionImpl createConnection(final ManagedConnectionImpl managedConnection, 
																		     final ConnectionRequestInfoImpl connectionRequestInfo) 
																		     throws InvalidPropertyException {
  	LogHelper.logMethod(log, this.toObjectString(), "createConnection(), managedConnection = " + managedConnection + ", connectionRequestInfo = " + connectionRequestInfo);
  	
  	try {
  		// connectionRequestInfo must not be null. For example, a request with isXARequested true
  		// yields an XAConnectionImpl, and one with false yields a plain ConnectionImpl over the
  		// same managed connection.
  		if(connectionRequestInfo.isXARequested()) {
  			return new XAConnectionImpl(managedConnection, getConfigurationInstance());
  		}
  		else {
  			return new ConnectionImpl(managedConnection, getConfigurationInstance());
  		}
  	}
  	catch (final JMSException jmsException) {
  		// Covers JMS failures from either constructor, keeping the original exception as the
  		// cause.
  		throw new InvalidPropertyException("Couldn't create connection", jmsException);
  	}
  }
}
