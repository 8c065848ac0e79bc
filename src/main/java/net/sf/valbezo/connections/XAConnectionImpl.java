/*
 * Adds only the XAConnection type to ConnectionImpl; XA and plain sessions alike come from the
 * inherited factory methods.
 */
package net.sf.valbezo.connections;

import javax.jms.JMSException;
import javax.jms.XAConnection;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.resource.spi.ManagedConnectionImpl;

public class XAConnectionImpl extends ConnectionImpl implements XAConnection {
	public XAConnectionImpl( final ManagedConnectionImpl managedConnection,
		final Configuration configuration ) throws JMSException {
		super( managedConnection, configuration );
	}
}
