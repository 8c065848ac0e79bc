/*
 * Implements a JMS session that acts as both a queue session and a topic session. It creates
 * messages, producers, consumers, browsers and destinations tied to its connection, and keeps the
 * receivers and subscribers it made so that close can shut them. Work that must wait is recorded
 * through hold as file moves. Commit, rollback, acknowledge, recover and close then replay or undo
 * those moves through settle. Durable subscriptions are named from the connection's client id plus
 * the subscription name, and unsubscribe removes that name from the subscriptions folder of every
 * directory under the configured root.
 */
package net.sf.valbezo.sessions;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.sf.valbezo.Dropbox;
import net.sf.valbezo.DropboxMQJMSException;
import net.sf.valbezo.FileSystem;
import net.sf.valbezo.LogHelper;
import net.sf.valbezo.connections.ConnectionImpl;
import net.sf.valbezo.destinations.DestinationImpl;
import net.sf.valbezo.destinations.QueueImpl;
import net.sf.valbezo.destinations.TemporaryQueueImpl;
import net.sf.valbezo.destinations.TemporaryTopicImpl;
import net.sf.valbezo.destinations.TopicImpl;
import net.sf.valbezo.messageconsumers.MessageConsumerImpl;
import net.sf.valbezo.messageconsumers.QueueBrowserImpl;
import net.sf.valbezo.messageconsumers.QueueReceiverImpl;
import net.sf.valbezo.messageconsumers.TopicSubscriberImpl;
import net.sf.valbezo.messageproducers.QueueSenderImpl;
import net.sf.valbezo.messageproducers.TopicPublisherImpl;
import net.sf.valbezo.messages.BytesMessageImpl;
import net.sf.valbezo.messages.MapMessageImpl;
import net.sf.valbezo.messages.MessageImpl;
import net.sf.valbezo.messages.ObjectMessageImpl;
import net.sf.valbezo.messages.StreamMessageImpl;
import net.sf.valbezo.messages.TextMessageImpl;
import net.sf.valbezo.messagetranscoders.DefaultMessageTranscoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionImpl implements QueueSession, TopicSession {
	private static final Log log = LogFactory.getLog( SessionImpl.class );

	private final ConnectionImpl connection;
	private final boolean transacted;
	private final int acknowledgeMode;
	/**
	 * Receivers and subscribers made by this session, in creation order; browsers and producers
	 * are never added, so close does not reach them.
	 */
	private final List<MessageConsumerImpl> consumers =
		new ArrayList<MessageConsumerImpl>();
	/** Moves waiting for commit: from, to on commit, to on rollback (null: delete) */
	private final List<File[]> held = new ArrayList<File[]>();

	public SessionImpl( final ConnectionImpl connection, final boolean transacted,
		final int acknowledgeMode ) {
		// Logging before the fields are set works because toObjectString only needs Object's
		// identity string.
		LogHelper.logMethod( log, toObjectString(), "SessionImpl(), transacted = " +
			transacted + ", acknowledgeMode = " + acknowledgeMode );
		this.connection = connection;
		this.transacted = transacted;
		// A transacted session ignores the requested mode, so getAcknowledgeMode reports
		// SESSION_TRANSACTED and holdsReceived is true through the transacted flag alone.
		this.acknowledgeMode = transacted ? SESSION_TRANSACTED : acknowledgeMode;
	}

	public ConnectionImpl getConnection() { return connection; }

	public Dropbox newDropbox( final DestinationImpl destination,
		final String messageSelector, final String subscriptionName,
		final boolean noLocal ) throws JMSException {
		// Hands this session to each Dropbox it makes; the selector, subscription name and noLocal
		// flag are passed on as given, with no checks here.
		return new Dropbox( this, destination, messageSelector, subscriptionName,
			noLocal );
	}

	public BytesMessage createBytesMessage() { return new BytesMessageImpl( this ); }

	public MapMessage createMapMessage() { return new MapMessageImpl( this ); }

	public Message createMessage() { return new MessageImpl( this ); }

	public ObjectMessage createObjectMessage() { return new ObjectMessageImpl( this ); }

	public ObjectMessage createObjectMessage( final Serializable object )
		throws JMSException {
		// The empty message is built first and the object set afterwards, so a failure in
		// setObject surfaces as a JMSException from this call.
		final ObjectMessage message = createObjectMessage();
		message.setObject( object );
		return message;
	}

	public StreamMessage createStreamMessage() { return new StreamMessageImpl( this ); }

	public TextMessage createTextMessage() { return new TextMessageImpl( this ); }

	public TextMessage createTextMessage( final String text ) throws JMSException {
		final TextMessage message = createTextMessage();
		message.setText( text );
		return message;
	}

	public boolean getTransacted() { return transacted; }

	public int getAcknowledgeMode() { return acknowledgeMode; }

	public boolean holdsReceived() {
		// True for transacted sessions and for CLIENT_ACKNOWLEDGE, false for AUTO_ACKNOWLEDGE and
		// DUPS_OK_ACKNOWLEDGE.
		return transacted || acknowledgeMode == CLIENT_ACKNOWLEDGE;
	}

	public synchronized void hold( final File from, final File onCommit,
		final File onRollback ) {
		// Records one pending move as the triple from, on-commit target, on-rollback target;
		// nothing on disk changes here, and entries pile up in call order until the next settle.
		// Being synchronized with settle, a triple is never added while the list is being replayed
		// and cleared.
		held.add( new File[] { from, onCommit, onRollback } );
	}

	/**
	 * Applies (or undoes) the work held since the last commit or rollback.
	 */
	protected synchronized void settle( final boolean commit ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "settle(), commit = " + commit );
		try {
			for ( final File[] files : held ) {
				// Commit always renames to the second entry; rollback renames to the third entry
				// when there is one and otherwise deletes the source. For example, the triple (a,
				// b, null) renames a to b on commit and deletes a on rollback.
				if ( commit || files[ 2 ] != null ) {
					FileSystem.rename( files[ 0 ], files[ commit ? 1 : 2 ] );
				} else {
					files[ 0 ].delete();
				}
			}
		} catch ( FileSystem.FileSystemException e ) {
			// The first failed rename ends the loop, so the entries after it are not applied.
			throw new DropboxMQJMSException( e );
		} finally {
			// Clearing in finally empties the list even after a failure, so a later settle never
			// replays the same moves.
			held.clear();
		}
	}

	public void commit() throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "commit()" );
		// Only a transacted session may commit; any other gets the JMS IllegalStateException and
		// its held entries stay untouched.
		if ( !transacted ) {
			throw new IllegalStateException( "The session is not transacted" );
		}
		settle( true );
	}

	public void rollback() throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "rollback()" );
		if ( !transacted ) {
			throw new IllegalStateException( "The session is not transacted" );
		}
		settle( false );
	}

	public void acknowledge() throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "acknowledge()" );
		// Settles as a commit only under CLIENT_ACKNOWLEDGE; in every other mode this call does
		// nothing.
		if ( acknowledgeMode == CLIENT_ACKNOWLEDGE ) {
			settle( true );
		}
	}

	public void recover() throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "recover()" );
		// Undoes held work in every mode, transacted or not, using the rollback targets.
		settle( false );
	}

	public void close() throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "close()" );
		// Loops over a copy of the list, so the loop is unaffected if a consumer removes itself
		// through removeConsumer while closing; any held work is then rolled back as in recover.
		for ( final MessageConsumerImpl consumer :
			new ArrayList<MessageConsumerImpl>( consumers ) ) {
			consumer.close();
		}
		settle( false );
	}

	/**
	 * Session-level listeners are not offered: the getter always returns null and the setter
	 * throws.
	 */
	public MessageListener getMessageListener() { return null; }

	public void setMessageListener( final MessageListener listener )
		throws JMSException {
		throw ConnectionImpl.notOffered( "Session.setMessageListener" );
	}

	public void run() {
		throw new UnsupportedOperationException( "Session.run is not offered" );
	}

	public MessageProducer createProducer( final Destination destination ) {
		LogHelper.logMethod( log, toObjectString(),
			"createProducer(), destination = " + destination );
		// A Topic gets a publisher; any other destination, including null for an unidentified
		// producer, gets a queue sender.
		return destination instanceof Topic ?
			new TopicPublisherImpl( this, destination ) :
			new QueueSenderImpl( this, destination );
	}

	public QueueSender createSender( final Queue queue ) {
		return new QueueSenderImpl( this, queue );
	}

	public TopicPublisher createPublisher( final Topic topic ) {
		return new TopicPublisherImpl( this, topic );
	}

	/**
	 * Registers a receiver or subscriber for close and returns it with its own type, so callers
	 * keep the subtype.
	 */
	private <T extends MessageConsumerImpl> T add( final T consumer ) {
		consumers.add( consumer );
		return consumer;
	}

	public void removeConsumer( final MessageConsumerImpl consumer ) {
		// An unknown consumer leaves the list unchanged.
		consumers.remove( consumer );
	}

	public MessageConsumer createConsumer( final Destination destination )
		throws JMSException {
		return createConsumer( destination, null, false );
	}

	public MessageConsumer createConsumer( final Destination destination,
		final String messageSelector ) throws JMSException {
		return createConsumer( destination, messageSelector, false );
	}

	public MessageConsumer createConsumer( final Destination destination,
		final String messageSelector, final boolean noLocal ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "createConsumer(), destination = " +
			destination + ", messageSelector = " + messageSelector +
			", noLocal = " + noLocal );
		// A Topic goes to createSubscriber; any other destination is cast to Queue for
		// createReceiver, which keeps the selector and drops noLocal.
		return destination instanceof Topic ?
			createSubscriber( (Topic)destination, messageSelector, noLocal ) :
			createReceiver( (Queue)destination, messageSelector );
	}

	public QueueReceiver createReceiver( final Queue queue ) throws JMSException {
		return createReceiver( queue, null );
	}

	public QueueReceiver createReceiver( final Queue queue,
		final String messageSelector ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "createReceiver(), queue = " +
			queue + ", messageSelector = " + messageSelector );
		return add( new QueueReceiverImpl( this, queue, messageSelector ) );
	}

	public TopicSubscriber createSubscriber( final Topic topic )
		throws JMSException {
		return createSubscriber( topic, null, false );
	}

	public TopicSubscriber createSubscriber( final Topic topic,
		final String messageSelector, final boolean noLocal ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "createSubscriber(), topic = " +
			topic + ", messageSelector = " + messageSelector + ", noLocal = " + noLocal );
		// Passes null where createDurableSubscriber passes the durable name.
		return add( new TopicSubscriberImpl( this, topic, messageSelector, null,
			noLocal ) );
	}

	public TopicSubscriber createDurableSubscriber( final Topic topic,
		final String name ) throws JMSException {
		return createDurableSubscriber( topic, name, null, false );
	}

	public TopicSubscriber createDurableSubscriber( final Topic topic,
		final String name, final String messageSelector, final boolean noLocal )
		throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "createDurableSubscriber(), topic = " +
			topic + ", name = " + name + ", messageSelector = " + messageSelector +
			", noLocal = " + noLocal );
		return add( new TopicSubscriberImpl( this, topic, messageSelector,
			durableName( name ), noLocal ) );
	}

	private String durableName( final String name ) throws JMSException {
		// Fails when the connection has no client id; otherwise joins the encoded client id and
		// the encoded subscription name with a dot.
		if ( connection.getClientID() == null ) {
			throw new IllegalStateException( "A durable subscription needs a client id" );
		}
		return DefaultMessageTranscoder.encode( connection.getClientID() ) + "." +
			DefaultMessageTranscoder.encode( name );
	}

	public void unsubscribe( final String name ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "unsubscribe(), name = " + name );
		// Treats every entry directly under the root as a destination directory and deletes the
		// subscription from its subscriptions folder. The name is rebuilt through durableName on
		// each pass, so with no entries under the root, no client id is needed and nothing
		// happens.
		final File root = connection.getConfiguration().getRootDirectory();
		for ( final String topic : FileSystem.list( root ) ) {
			FileSystem.delete( new File( root, topic + File.separator +
				"subscriptions" + File.separator + durableName( name ) ) );
		}
	}

	public QueueBrowser createBrowser( final Queue queue ) throws JMSException {
		return createBrowser( queue, null );
	}

	public QueueBrowser createBrowser( final Queue queue,
		final String messageSelector ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "createBrowser(), queue = " +
			queue + ", messageSelector = " + messageSelector );
		// Not passed through add, so closing the session leaves the browser to the caller.
		return new QueueBrowserImpl( this, queue, messageSelector );
	}

	/**
	 * Only wraps the name; no directory is created or checked here.
	 */
	public Queue createQueue( final String name ) { return new QueueImpl( name ); }

	public Topic createTopic( final String name ) { return new TopicImpl( name ); }

	public TemporaryQueue createTemporaryQueue() {
		LogHelper.logMethod( log, toObjectString(), "createTemporaryQueue()" );
		// The temporary queue lives under the configured root, named from a fresh connection name
		// with a prefix that sets it apart from temporary topics.
		return new TemporaryQueueImpl( connection.getConfiguration().
			getRootDirectory(), "TemporaryQueue_" + connection.newName() );
	}

	public TemporaryTopic createTemporaryTopic() {
		LogHelper.logMethod( log, toObjectString(), "createTemporaryTopic()" );
		return new TemporaryTopicImpl( connection.getConfiguration().
			getRootDirectory(), "TemporaryTopic_" + connection.newName() );
	}

	/**
	 * Object's identity string serves as the log label; being final, a subclass cannot change how
	 * log lines name this session.
	 */
	final protected String toObjectString() { return super.toString(); }
}
