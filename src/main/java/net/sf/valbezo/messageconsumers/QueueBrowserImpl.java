/*
 * Lets a client look at a queue's messages. Construction asks the session for a dropbox on the
 * queue with the selector. Each getEnumeration calls browse again, and close closes that dropbox.
 */
package net.sf.valbezo.messageconsumers;

import java.util.Collections;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

import net.sf.valbezo.Dropbox;
import net.sf.valbezo.destinations.DestinationImpl;
import net.sf.valbezo.sessions.SessionImpl;

public class QueueBrowserImpl implements QueueBrowser {
	private final Queue queue;
	private final String messageSelector;
	private final Dropbox dropbox;

	public QueueBrowserImpl( final SessionImpl session, final Queue queue,
		final String messageSelector ) throws JMSException {
		this.queue = queue;
		this.messageSelector = messageSelector;
		// No subscription name and noLocal false. The cast needs a DestinationImpl; any other
		// Queue fails with ClassCastException.
		dropbox = session.newDropbox( (DestinationImpl)queue, messageSelector,
			null, false );
	}

	public Queue getQueue() { return queue; }

	public String getMessageSelector() { return messageSelector; }

	public Enumeration getEnumeration() throws JMSException {
		return Collections.enumeration( dropbox.browse() );
	}

	public void close() { dropbox.close(); }
}
