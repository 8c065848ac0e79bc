/*
 * Adds only the XATopicConnection type to ConnectionImpl; XA and plain topic sessions come from
 * the inherited factory methods.
 */
package net.sf.valbezo.connections;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.resource.spi.ManagedConnectionImpl;

public class XATopicConnectionImpl extends ConnectionImpl implements XATopicConnection {
	public XATopicConnectionImpl( final ManagedConnectionImpl managedConnection,
		final Configuration configuration ) throws JMSException {
		super( managedConnection, configuration );
	}
}
