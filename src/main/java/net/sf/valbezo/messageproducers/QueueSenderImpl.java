/*
 * Exposes the base producer as a queue sender: the Queue-typed overloads cast their queue to
 * Destination and pass it to the base five-argument send, and getQueue returns the
 * construction-time destination cast to Queue.
 */
package net.sf.valbezo.messageproducers;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

import net.sf.valbezo.LogHelper;
import net.sf.valbezo.sessions.SessionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueSenderImpl extends MessageProducerImpl implements QueueSender {
	private static final Log log =
		LogFactory.getLog( QueueSenderImpl.class );

	public QueueSenderImpl( final SessionImpl session,
		final Destination defaultDestination ) {
		super( session, defaultDestination );
		LogHelper.logMethod( log, toObjectString(),
			"QueueSenderImpl(), session = " + session +
				", defaultDestination = " + defaultDestination );
	}

	public Queue getQueue() throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"getQueue() = " + getDestination() );
		// Throws ClassCastException if the default destination is not a Queue; a null destination
		// is returned as null.
		return (Queue)getDestination();
	}

	public void send( final Queue queue, final Message message )
		throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"send(Queue, Message), queue = " + queue + " message = " + message );
		// The cast selects the inherited send(Destination, ...) instead of this class's
		// send(Queue, ...), so the call reaches the dropbox directly.
		send( (Destination)queue, message, getDeliveryMode(), getPriority(),
			getTimeToLive() );
	}

	public void send( final Queue queue, final Message message,
		final int deliveryMode, final int priority, final long timeToLive )
		throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"send(Queue, Message, int, int, long), " + "queue = " + queue +
			", message = " + message + ", deliveryMode = " +
			getDeliveryModeString( deliveryMode ) + ", priority = " +
			priority + ", timeToLive = " + timeToLive );
		// Without the cast, overload resolution would pick this very method again and recurse
		// until the stack overflows.
		send( (Destination)queue, message, deliveryMode, priority, timeToLive );
	}
}
