/*
 * Sends JMS messages by handing each one to a Dropbox that the owning session creates for the
 * target destination. Every send overload ends in the five-argument send(Destination, ...), with
 * omitted arguments filled in from this producer's getters. The destination is fixed at
 * construction, while priority and time-to-live are defaults that the setters replace.
 * getDeliveryMode always reports PERSISTENT and both disable flags always read false. Each call is
 * logged through LogHelper under this object's plain identity string.
 */
package net.sf.valbezo.messageproducers;

import java.io.IOException;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import net.sf.valbezo.Dropbox;
import net.sf.valbezo.DropboxMQJMSException;
import net.sf.valbezo.FileSystem;
import net.sf.valbezo.LogHelper;
import net.sf.valbezo.destinations.DestinationImpl;
import net.sf.valbezo.sessions.SessionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract public class MessageProducerImpl implements MessageProducer {
	private static final Log log =
		LogFactory.getLog( MessageProducerImpl.class );

	/**
	 * Session that builds a new Dropbox for every send.
	 */
	private final SessionImpl session;
	/**
	 * Destination used by the overloads that take none; final, so the same value is used for this
	 * producer's whole life.
	 */
	private final Destination defaultDestination;

	/**
	 * Starts at the JMS default (4), and setPriority replaces it; the send overloads without a
	 * priority read it through getPriority.
	 */
	private int defaultPriority = Message.DEFAULT_PRIORITY;
	/**
	 * Starts at the JMS default of 0, and setTimeToLive replaces it; the send overloads without a
	 * time-to-live read it through getTimeToLive.
	 */
	private long defaultTimeToLive = Message.DEFAULT_TIME_TO_LIVE;

	protected MessageProducerImpl( final SessionImpl session,
		final Destination defaultDestination ) {
		// Logging before the fields are assigned works because toObjectString relies only on
		// Object.toString, not on session or destination.
		LogHelper.logMethod( log, toObjectString(),
			"MessageProducerImpl(), defaultDestination = " +
				defaultDestination );

		this.session = session;
		this.defaultDestination = defaultDestination;
	}

	public void setDisableMessageID( final boolean disableMessageID )
		throws JMSException {
		// The flag is only logged and not stored, so getDisableMessageID keeps returning false.
		LogHelper.logMethod( log, toObjectString(),
			"setDisableMessageID(), disableMessageID = " + disableMessageID );
	}

	public boolean getDisableMessageID() throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"getDisableMessageID() = false" );
		return false;
	}

	public void setDisableMessageTimestamp( final boolean disableMessageTimestamp )
		throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"setDisableMessageTimestamp(), disableMessageTimestamp = " +
				disableMessageTimestamp );
	}

	public boolean getDisableMessageTimestamp() throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"getDisableMessageTimestamp() = false" );
		return false;
	}

	public void setDeliveryMode( final int deliveryMode ) throws JMSException {
		// The mode is only logged; getDeliveryMode keeps returning PERSISTENT.
		LogHelper.logMethod( log, toObjectString(),
			"setDeliveryMode(), deliveryMode = " +
				getDeliveryModeString( deliveryMode ) );
	}

	/**
	 * Exactly one ternary can match, so the two halves join into a single name: NON_PERSISTENT
	 * gives "NON_PERSISTENT", PERSISTENT gives "PERSISTENT", and any other int leaves both halves
	 * empty and gives "".
	 */
	protected static String getDeliveryModeString( final int deliveryMode ) {
		return ( ( deliveryMode == DeliveryMode.NON_PERSISTENT ) ?
			"NON_PERSISTENT" : "" ) +
			( ( deliveryMode == DeliveryMode.PERSISTENT ) ?
				"PERSISTENT" : "" );
	}

	public int getDeliveryMode() throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"getDeliveryMode() = " + getDeliveryModeString(
				DeliveryMode.PERSISTENT ) );
		return DeliveryMode.PERSISTENT;
	}

	public void setPriority( final int defaultPriority ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"setPriority(), defaultPriority = " + defaultPriority );
		this.defaultPriority = defaultPriority;
	}

	public int getPriority() throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"getPriority() = " + defaultPriority );
		return defaultPriority;
	}

	public void setTimeToLive( final long defaultTimeToLive )
		throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"setTimeToLive(), defaultTimeToLive = " + defaultTimeToLive );
		this.defaultTimeToLive = defaultTimeToLive;
	}

	public long getTimeToLive() throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"getTimeToLive() = " + defaultTimeToLive );
		return defaultTimeToLive;
	}

	public Destination getDestination() throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"getDestination() = " + defaultDestination );
		return defaultDestination;
	}

	public void close() throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "close()" );
	}

	public void send( final Message message ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"send(Message), message = " + message );
		// Defaults come through the getters rather than the fields, so a subclass that overrides a
		// getter changes what this overload sends.
		send( getDestination(), message, getDeliveryMode(), getPriority(),
			getTimeToLive() );
	}

	public void send( final Message message, final int deliveryMode,
		final int priority, final long timeToLive ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"send(Message, int, int, long), " + "message = " + message +
			", deliveryMode = " + getDeliveryModeString( deliveryMode ) +
			", priority = " + priority + ", timeToLive = " + timeToLive );
		// Explicit values override the defaults, but the destination is still the one given at
		// construction.
		send( getDestination(), message, deliveryMode, priority, timeToLive );
	}

	public void send( final Destination destination, final Message message )
		throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"send(Destination, Message), destination = " + destination +
				", message = " + message );
		send( destination, message, getDeliveryMode(), getPriority(),
			getTimeToLive() );
	}

	public void send( final Destination destination, final Message message,
		final int deliveryMode, final int priority, final long timeToLive )
		throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"send(Destination, Message, int, int, long), " + "destination = " +
				destination + ", message = " + message + ", deliveryMode = " +
				getDeliveryModeString( deliveryMode ) + ", priority = " +
				priority + ", timeToLive = " + timeToLive );
		// A fresh Dropbox is made per message; the cast throws ClassCastException for any
		// Destination that is not a DestinationImpl.
		final Dropbox dropbox = session.newDropbox( (DestinationImpl)destination,
			null, null, false );

		try {
			// Only priority and time-to-live reach the dropbox; deliveryMode is used for the log
			// line alone.
			dropbox.send( message, priority, timeToLive );
		} catch ( IOException e ) {
			// Both I/O and file-system failures are wrapped in DropboxMQJMSException, so callers
			// see one exception type for either failure.
			throw new DropboxMQJMSException( e );
		} catch ( FileSystem.FileSystemException e ) {
			throw new DropboxMQJMSException( e );
		}
	}

	public String toString() {
		// Includes session and destination for diagnostics, unlike toObjectString, which the log
		// lines use.
		return "[" + super.toString() + ", session = " + session +
			", defaultDestination = " + defaultDestination + "]";
	}

	/**
	 * Object's own toString (class name and hash) bypasses the overridden toString above, keeping
	 * log lines short, and being final stops subclasses from changing that identity.
	 */
	final protected String toObjectString() { return super.toString(); }
}
