/*
 * Adds only the XAQueueConnection type to ConnectionImpl; XA and plain queue sessions come from
 * the inherited factory methods.
 */
package net.sf.valbezo.connections;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.resource.spi.ManagedConnectionImpl;

public class XAQueueConnectionImpl extends ConnectionImpl implements XAQueueConnection {
	public XAQueueConnectionImpl( final ManagedConnectionImpl managedConnection,
		final Configuration configuration ) throws JMSException {
		super( managedConnection, configuration );
	}
}
