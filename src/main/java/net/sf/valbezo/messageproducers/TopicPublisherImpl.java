/*
 * Exposes the base producer as a topic publisher by mapping each publish overload onto the base
 * five-argument send. The forms without a topic use the construction-time destination, and the
 * forms with one pass it through. Because the public methods are named publish rather than send,
 * passing a Topic widens to Destination and reaches the base send without any risk of
 * self-recursion. getTopic returns the default destination cast to Topic.
 */
package net.sf.valbezo.messageproducers;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import net.sf.valbezo.LogHelper;
import net.sf.valbezo.sessions.SessionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TopicPublisherImpl extends MessageProducerImpl
	implements TopicPublisher {
	private static final Log log =
		LogFactory.getLog( TopicPublisherImpl.class );

	public TopicPublisherImpl( final SessionImpl session,
		final Destination defaultDestination ) {
		super( session, defaultDestination );
		LogHelper.logMethod( log, toObjectString(),
			"TopicPublisherImpl(), session = " + session +
				", defaultDestination = " + defaultDestination );
	}

	public Topic getTopic() throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"getTopic() = " + getDestination() );
		// Throws ClassCastException if the default destination is not a Topic; a null destination
		// comes back as null.
		return (Topic)getDestination();
	}

	public void publish( final Message message ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"publish(Message), message = " + message );
		// Same effect as the base send(Message): the default destination with the current delivery
		// mode, priority and time-to-live.
		send( getDestination(), message, getDeliveryMode(), getPriority(),
			getTimeToLive() );
	}

	public void publish( final Message message, final int deliveryMode,
		final int priority, final long timeToLive ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"publish(Topic, Message, int, int, long), " +
				"message = " + message + ", deliveryMode = " +
				getDeliveryModeString( deliveryMode ) + ", priority = " +
				priority + ", timeToLive = " + timeToLive );
		// Explicit delivery mode, priority and time-to-live override the defaults, but the message
		// still goes to the construction-time destination.
		send( getDestination(), message, deliveryMode, priority, timeToLive );
	}

	public void publish( final Topic topic, final Message message )
		throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"publish(Topic, Message), topic = " + topic +
				", message = " + message );
		// The given topic replaces the default destination only for this call; priority and
		// time-to-live come from the current defaults.
		send( topic, message, getDeliveryMode(), getPriority(), getTimeToLive() );
	}

	public void publish( final Topic topic, final Message message,
		final int deliveryMode, final int priority, final long timeToLive )
		throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"publish(Topic, Message, int, int, long), " +
				"topic = " + topic + ", message = " + message +
				", deliveryMode = " + getDeliveryModeString( deliveryMode ) +
				", priority = " + priority + ", timeToLive = " + timeToLive );
		// Nothing here falls back to a default, so this is a direct pass-through to the base send.
		send( topic, message, deliveryMode, priority, timeToLive );
	}
}
