/*
 * Adds only the QueueConnection type to ConnectionImpl; all behaviour, including session creation
 * and close, is inherited unchanged.
 */
package net.sf.valbezo.connections;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.resource.spi.ManagedConnectionImpl;

public class QueueConnectionImpl extends ConnectionImpl implements QueueConnection {
	public QueueConnectionImpl( final ManagedConnectionImpl managedConnection,
		final Configuration configuration ) throws JMSException {
		super( managedConnection, configuration );
	}
}
