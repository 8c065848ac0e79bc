/*
 * Wraps a Dropbox obtained from the session and turns JMS receive calls into Dropbox.receive
 * timeouts. Setting a listener starts a daemon thread that polls the Dropbox once per polling
 * interval and calls the current listener. The field delivery names the thread allowed to keep
 * running, so clearing it stops the thread after its current receive. close marks both objects
 * closed and removes the consumer from the session.
 */
package net.sf.valbezo.messageconsumers;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import net.sf.valbezo.Dropbox;
import net.sf.valbezo.LogHelper;
import net.sf.valbezo.destinations.DestinationImpl;
import net.sf.valbezo.sessions.SessionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract public class MessageConsumerImpl implements MessageConsumer {
	private static final Log log = LogFactory.getLog( MessageConsumerImpl.class );

	private final SessionImpl session;
	private final String messageSelector;
	private final Dropbox dropbox;
	private volatile MessageListener messageListener = null;
	private volatile boolean closed = false;
	/**
	 * Only the thread stored here keeps looping in deliver; it is volatile so a change on another
	 * thread is seen promptly.
	 */
	private volatile Thread delivery = null;

	protected MessageConsumerImpl( final SessionImpl session,
		final Destination destination, final String messageSelector,
		final String subscriptionName, final boolean noLocal ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "MessageConsumerImpl(), destination = " +
			destination + ", messageSelector = " + messageSelector );
		this.session = session;
		this.messageSelector = messageSelector;
		dropbox = session.newDropbox( (DestinationImpl)destination, messageSelector,
			subscriptionName, noLocal );
	}

	protected Dropbox getDropbox() { return dropbox; }

	public String getMessageSelector() { return messageSelector; }

	public MessageListener getMessageListener() { return messageListener; }

	public void setMessageListener( final MessageListener messageListener ) {
		LogHelper.logMethod( log, toObjectString(),
			"setMessageListener(), messageListener = " + messageListener );
		// The field is set before the thread check, so a running thread picks up a replacement
		// listener on its next message.
		this.messageListener = messageListener;
		if ( messageListener == null ) {
			// The old thread sees that it is no longer delivery and exits once its current receive
			// returns, which takes up to one polling interval.
			delivery = null;
		} else if ( delivery == null ) {
			final Thread thread = new Thread( this::deliver );
			thread.setDaemon( true );
			delivery = thread;
			thread.start();
		}
	}

	private void deliver() {
		final long interval =
			session.getConnection().getConfiguration().getPollingInterval();
		try {
			// Also stops when setMessageListener replaces or clears delivery, or when close sets
			// closed.
			while ( delivery == Thread.currentThread() && !closed ) {
				final Message message = dropbox.receive( interval );
				// Read once into a local, so a concurrent set to null between the check and the
				// call cannot cause a NullPointerException.
				final MessageListener listener = messageListener;
				if ( message != null && listener != null ) {
					listener.onMessage( message );
				}
			}
		} catch ( JMSException e ) {
			log.error( "Delivery to " + messageListener + " stopped", e );
			// Clearing delivery only if it still names this thread lets a later setMessageListener
			// start a new thread without cancelling one that has already replaced it.
			if ( delivery == Thread.currentThread() ) {
				delivery = null;
			}
			final ExceptionListener listener =
				session.getConnection().getExceptionListener();
			if ( listener != null ) {
				listener.onException( e );
			}
		}
	}

	public Message receive() throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "receive()" );
		// A timeout of zero makes Dropbox.receive wait until a message arrives or the consumer is
		// closed.
		return dropbox.receive( 0 );
	}

	public Message receive( final long timeout ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "receive(), timeout = " + timeout );
		return dropbox.receive( timeout );
	}

	public Message receiveNoWait() throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "receiveNoWait()" );
		// A negative timeout makes Dropbox.receive scan once and return null if nothing is
		// waiting.
		return dropbox.receive( -1 );
	}

	public void close() throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "close()" );
		closed = true;
		// Closing the Dropbox makes a blocked receive or the delivery thread leave its loop.
		dropbox.close();
		session.removeConsumer( this );
	}

	final protected String toObjectString() { return super.toString(); }
}
