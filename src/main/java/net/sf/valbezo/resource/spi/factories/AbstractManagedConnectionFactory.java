/*
 * Supplies the shared behaviour of this adapter's managed connection factories: it holds an
 * optional Configuration, the associated resource adapter and a log writer. The no-argument
 * createConnectionFactory call passes a fresh DefaultConnectionManager to the subclass's
 * createConnectionFactory(ConnectionManager). createManagedConnection wraps this factory and the
 * request info in a ManagedConnectionImpl, and subclasses supply the actual connection through
 * createConnection. matchManagedConnections reports no match, so pooled connections are never
 * reused. When no configuration was given, getConfigurationInstance builds one from this factory
 * and the current resource adapter, so setResourceAdapter should run before connection factories
 * or connections are created.
 */
package net.sf.valbezo.resource.spi.factories;

import java.io.PrintWriter;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;
import javax.security.auth.Subject;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.LogHelper;
import net.sf.valbezo.connections.ConnectionImpl;
import net.sf.valbezo.resource.spi.CommonBean;
import net.sf.valbezo.resource.spi.ConnectionRequestInfoImpl;
import net.sf.valbezo.resource.spi.DefaultConnectionManager;
import net.sf.valbezo.resource.spi.ManagedConnectionImpl;
import net.sf.valbezo.resource.spi.ResourceAdapterImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractManagedConnectionFactory extends CommonBean 
  implements ManagedConnectionFactory, ResourceAdapterAssociation {
  
  private static final Log log = LogFactory.getLog(AbstractManagedConnectionFactory.class);
  
  /**
   * Null when a subclass uses its no-argument constructor; final, and the only field besides the
   * superclass state that takes part in equals and hashCode.
   */
  private final Configuration configuration;
  /**
   * Stays null until setResourceAdapter runs; it is read when a fallback Configuration is built.
   */
  private ResourceAdapterImpl resourceAdapter = null;
  /**
   * Transient, so it is dropped on serialization; it is only stored and returned, never written to
   * here.
   */
  private transient PrintWriter logWriter = null;
  
  protected AbstractManagedConnectionFactory(final Configuration configuration) {
    super();
    this.configuration = configuration;
  }
  
  /*
   * This is used by subclasses to ensure that 
   * if a configuration instance wasn't explicitly passed to the constructor,
   * one is still available.
   */
  public Configuration getConfigurationInstance() throws InvalidPropertyException {
    // When configuration is null, each call builds a new Configuration, so callers get distinct
    // instances rather than one shared copy.
    Configuration configurationInstance = this.configuration;
    if(configurationInstance == null) {
      // If setResourceAdapter has not been called yet, null is passed as the adapter here.
      configurationInstance = new Configuration(this, this.resourceAdapter);
    }
    
    return configurationInstance;
  }
  
  /**
   * @see javax.resource.spi.ManagedConnectionFactory#createConnectionFactory()
   */
  public Object createConnectionFactory() throws ResourceException {
    LogHelper.logMethod(log, this.toObjectString(), "createConnectionFactory()");
    
    // createConnectionFactory(ConnectionManager) is not defined in this class; each concrete
    // subclass supplies it and decides the returned factory type.
    return createConnectionFactory(new DefaultConnectionManager());
  }
  
  /**
   * @see javax.resource.spi.ManagedConnectionFactory#createManagedConnection(javax.security.auth.Subject, javax.resource.spi.ConnectionRequestInfo)
   */
  public ManagedConnection createManagedConnection(final Subject subject, final ConnectionRequestInfo connectionRequestInfo) throws ResourceException {
    LogHelper.logMethod(log, this.toObjectString(), 
    		"createManagedConnection(), subject = " + subject + ", connectionRequestInfo = " + connectionRequestInfo);
    
    // The subject is only logged; the managed connection gets just this factory and the request
    // info.
    return new ManagedConnectionImpl(this, connectionRequestInfo);
  }

  /**
   * @see javax.resource.spi.ManagedConnectionFactory#matchManagedConnections(java.util.Set, javax.security.auth.Subject, javax.resource.spi.ConnectionRequestInfo)
   */
  public ManagedConnection matchManagedConnections(final Set connectionSet, 
      																						 final Subject subject, 
      																						 final ConnectionRequestInfo connectionRequestInfo)
  																							 throws ResourceException {
    LogHelper.logMethod(log, this.toObjectString(), "matchManagedConnections(), connectionSet = " + connectionSet + ", subject = " + subject + ", connectionRequestInfo = " + connectionRequestInfo);
    
    // Never matches an existing ManagedConnection
    return null;
  }
  
  /**
   * @see javax.resource.spi.ManagedConnectionFactory#setLogWriter(java.io.PrintWriter)
   */
  public void setLogWriter(final PrintWriter out) throws ResourceException {
    LogHelper.logMethod(log, this.toObjectString(), "setLogWriter(), out = " + out);
    
    this.logWriter = out;
  }

  /**
   * @see javax.resource.spi.ManagedConnectionFactory#getLogWriter()
   */
  public PrintWriter getLogWriter() throws ResourceException {
    LogHelper.logMethod(log, this.toObjectString(), "getLogWriter(), logWriter = " + this.logWriter);
    
    return this.logWriter;
  }
  
  /**
   * @see javax.resource.spi.ResourceAdapterAssociation#getResourceAdapter()
   */
  public ResourceAdapter getResourceAdapter() {
    return this.resourceAdapter;
  }

  /**
   * @see javax.resource.spi.ResourceAdapterAssociation#setResourceAdapter(javax.resource.spi.ResourceAdapter)
   */
  public void setResourceAdapter(final ResourceAdapter resourceAdapter) throws ResourceException {
    // Only a ResourceAdapterImpl is accepted: any other adapter type fails the cast with
    // ClassCastException, while null is stored as null.
    this.resourceAdapter = (ResourceAdapterImpl) resourceAdapter;
  }
  
  /*
   * Creates the kind of connection this factory provides
   */
  public abstract ConnectionImpl createConnection(ManagedConnectionImpl managedConnection, ConnectionRequestInfoImpl connectionRequestInfo) throws InvalidPropertyException;
  
  /**
   * Determines if this <code>Object</code>
   * is equal to the argument <code>Object</code>.<p>
   *
   * @param obj the <code>Object</code> to compare with
   *
   * @return true if the objects are the same, false otherwise.
   */
  public boolean equals(final Object obj) {  
    if(this == obj) {
      return true;
    }
    
    // Exact class comparison, so a topic factory and an XA factory are never equal even when their
    // configurations match.
    if((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    
    if(!super.equals(obj)) {
      return false;
    }

    final AbstractManagedConnectionFactory that = (AbstractManagedConnectionFactory) obj;
    
    // Null-safe comparison: two factories that both lack a configuration compare equal here, and
    // the resource adapter and log writer are ignored.
    if (this.configuration != null ? !this.configuration.equals(that.configuration) : that.configuration != null) {
      return false;
    }
       
    return true;
  }

  /**
   * Returns a hash code value for this <code>Object</code>.<p>
   *
   * @return the hash code
   */
  public int hashCode() {
    int result = super.hashCode();
    // Mixes the same fields that equals compares, so equal factories produce equal hash codes.
    result = 31 * result + (this.configuration != null ? this.configuration.hashCode() : 0);
    return result;
  }
}
