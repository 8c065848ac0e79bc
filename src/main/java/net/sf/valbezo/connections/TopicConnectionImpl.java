/*
 * Adds only the TopicConnection type to ConnectionImpl; all behaviour, including session creation
 * and close, is inherited unchanged.
 */
package net.sf.valbezo.connections;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.resource.spi.ManagedConnectionImpl;

public class TopicConnectionImpl extends ConnectionImpl implements TopicConnection {
	public TopicConnectionImpl( final ManagedConnectionImpl managedConnection,
		final Configuration configuration ) throws JMSException {
		super( managedConnection, configuration );
	}
}
