/*
 * Resource adapter whose lifecycle methods only log, offering no inbound endpoints and no XA
 * recovery; its state and equality are the bean properties inherited from CommonBean.
 */
package net.sf.valbezo.resource.spi;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

import net.sf.valbezo.LogHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the properties that managed connection factories leave unset.
 */
public class ResourceAdapterImpl extends CommonBean implements ResourceAdapter {
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog( ResourceAdapterImpl.class );

	public void start( final BootstrapContext context ) {
		LogHelper.logMethod( log, toObjectString(), "start(), context = " + context );
	}

	public void stop() {
		LogHelper.logMethod( log, toObjectString(), "stop()" );
	}

	public void endpointActivation( final MessageEndpointFactory endpointFactory,
		final ActivationSpec spec ) throws ResourceException {
		// Any activation attempt fails, so message-driven endpoints cannot be bound through this
		// adapter.
		throw new NotSupportedException( "Inbound message endpoints are not offered" );
	}

	/**
	 * Nothing is ever activated, so there is nothing to undo.
	 */
	public void endpointDeactivation( final MessageEndpointFactory endpointFactory,
		final ActivationSpec spec ) {
	}

	/**
	 * An empty array tells the server there is nothing to recover for the given specs.
	 */
	public XAResource[] getXAResources( final ActivationSpec[] specs ) {
		return new XAResource[ 0 ];
	}
}
