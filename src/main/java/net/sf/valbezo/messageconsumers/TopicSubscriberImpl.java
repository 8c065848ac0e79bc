package net.sf.valbezo.messageconsumers;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import net.sf.valbezo.sessions.SessionImpl;

/**
 * A subscriber reads its own subscription directory; a non-durable one
 * (no subscription name given) has it for as long as it is open.
 */
public class TopicSubscriberImpl extends MessageConsumerImpl
	implements TopicSubscriber {
	private final Topic topic;
	private final boolean noLocal;
	private final boolean durable;

	public TopicSubscriberImpl( final SessionImpl session, final Topic topic,
		final String messageSelector, final String subscriptionName,
		final boolean noLocal ) throws JMSException {
		super( session, topic, messageSelector, subscriptionName != null ?
			subscriptionName : session.getConnection().newName(), noLocal );
		this.topic = topic;
		this.noLocal = noLocal;
		durable = subscriptionName != null;
		getDropbox().subscribe();
	}

	public Topic getTopic() { return topic; }

	public boolean getNoLocal() { return noLocal; }

	public void close() throws JMSException {
		super.close();
		if ( !durable ) {
			getDropbox().unsubscribe();
		}
	}
}
