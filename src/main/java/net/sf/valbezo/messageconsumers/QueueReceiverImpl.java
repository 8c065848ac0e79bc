/*
 * A queue consumer. MessageConsumerImpl does the receiving with the selector, no subscription name
 * and noLocal false; this class only keeps the queue for getQueue.
 */
package net.sf.valbezo.messageconsumers;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

import net.sf.valbezo.sessions.SessionImpl;

public class QueueReceiverImpl extends MessageConsumerImpl implements QueueReceiver {
	private final Queue queue;

	public QueueReceiverImpl( final SessionImpl session, final Queue queue,
		final String messageSelector ) throws JMSException {
		super( session, queue, messageSelector, null, false );
		this.queue = queue;
	}

	public Queue getQueue() { return queue; }
}
