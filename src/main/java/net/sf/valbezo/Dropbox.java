/*
 * Stores a destination on disk as folders of message files, one file per message. send sets the
 * header fields and writes the body into temp, then renames the file into target. A topic opened
 * without a subscription name writes one copy into each subscription folder instead. receive polls
 * target: waiting decodes each file name, filters by selector and noLocal, and sorts by priority,
 * timestamp and sequence. claim then moves the first entry it can rename into processing or
 * processed, and hands renames to the session when it is transacted or holds received messages.
 */
package net.sf.valbezo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;

import net.sf.valbezo.destinations.DestinationImpl;
import net.sf.valbezo.messages.MessageImpl;
import net.sf.valbezo.messageselector.Expression;
import net.sf.valbezo.messageselector.MessageSelector;
import net.sf.valbezo.messageselector.ParseException;
import net.sf.valbezo.messageselector.TokenMgrError;
import net.sf.valbezo.messagetranscoders.MessageTranscoder;
import net.sf.valbezo.sessions.SessionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One destination, as one session sees it: a directory of message files.
 */
public class Dropbox {
	private static final Log log = LogFactory.getLog( Dropbox.class );

	/**
	 * Folder names under a Dropbox directory: target holds deliverable messages, temp holds bodies
	 * being written, processing, processed and expired receive claimed files, and subscriptions
	 * holds one folder per subscription.
	 */
	private static final String TARGET = "target";
	private static final String TEMP = "temp";
	private static final String PROCESSING = "processing";
	private static final String PROCESSED = "processed";
	private static final String EXPIRED = "expired";
	private static final String SUBSCRIPTIONS = "subscriptions";

	/**
	 * Last value handed out by nextTimestampSequence. It is static so message IDs stay distinct
	 * across every Dropbox in the JVM, and it is read and written only under that method's class
	 * lock.
	 */
	private static long lastTimestampSequence = 0;

	private final SessionImpl session;
	private final DestinationImpl destination;
	private final Configuration configuration;
	private final MessageTranscoder transcoder;
	private final String messageSelector;
	private final Expression expression;
	private final boolean noLocal;
	private final boolean publishing;
	private final File directory;
	/**
	 * Volatile because close may run on another thread than the one looping in receive.
	 */
	private volatile boolean closed = false;

	public Dropbox( final SessionImpl session, final DestinationImpl destination,
		final String messageSelector, final String subscriptionName,
		final boolean noLocal ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"Dropbox(), destination = " + destination + ", messageSelector = " +
				messageSelector + ", subscriptionName = " + subscriptionName +
				", noLocal = " + noLocal );
		this.session = session;
		this.destination = destination;
		this.noLocal = noLocal;
		// Only a topic reached without a subscription name publishes, and send then fans out to
		// its subscription folders instead of writing into directory itself.
		publishing = destination instanceof Topic && subscriptionName == null;
		configuration = session.getConnection().getConfiguration();
		transcoder = configuration.getMessageTranscoderFactory().
			getMessageTranscoder( destination, configuration );
		final File base =
			new File( configuration.getRootDirectory(), destination.getName() );
		// A subscription lives at root/destination/subscriptions/name, the same folders a
		// publishing Dropbox on that destination lists in send.
		directory = subscriptionName == null ? base :
			new File( new File( base, SUBSCRIPTIONS ), subscriptionName );
		// A blank or whitespace-only selector counts as none, so no expression is parsed and the
		// selector test in waiting passes every message.
		this.messageSelector = messageSelector == null ||
			messageSelector.trim().length() == 0 ? null : messageSelector;
		expression = this.messageSelector == null ? null :
			parse( this.messageSelector );
	}

	/**
	 * Parsing here makes a malformed selector fail the constructor. TokenMgrError is an Error
	 * thrown by the lexer, and catching it too turns both kinds of failure into
	 * InvalidSelectorException.
	 */
	private static Expression parse( final String messageSelector )
		throws InvalidSelectorException {
		try {
			return new MessageSelector( new StringReader( messageSelector ) ).parse();
		} catch ( ParseException | TokenMgrError e ) {
			throw new InvalidSelectorException( e.getMessage() );
		}
	}

	/**
	 * Gives a strictly increasing counter of max(now * 1000, last + 1). For example, two sends in
	 * the same millisecond 5000 get 5000000 and 5000001: both have timestamp 5000 but distinct
	 * IDs. The counter keeps increasing even if the clock goes back.
	 */
	private static synchronized long nextTimestampSequence() {
		lastTimestampSequence = Math.max( System.currentTimeMillis() * 1000,
			lastTimestampSequence + 1 );
		return lastTimestampSequence;
	}

	private static File folder( final File parent, final String name ) {
		return FileSystem.mkdirs( new File( parent, name ) );
	}

	public void send( final Message message, final int priority,
		final long timeToLive )
		throws IOException, FileSystem.FileSystemException, JMSException {
		LogHelper.logMethod( log, toObjectString(), "send(), message = " +
			message + ", priority = " + priority + ", timeToLive = " + timeToLive );
		// The header fields are set before encodeMetadata, because the file name is built from
		// them.
		final long timestampSequence = nextTimestampSequence();
		final long timestamp = timestampSequence / 1000;
		message.setJMSDestination( destination );
		message.setJMSDeliveryMode( DeliveryMode.PERSISTENT );
		message.setJMSPriority( priority );
		message.setJMSTimestamp( timestamp );
		// A time-to-live of zero stores expiration 0, meaning never; otherwise it is an absolute
		// time in milliseconds, which claim compares with the clock.
		message.setJMSExpiration( timeToLive == 0 ? 0 : timestamp + timeToLive );
		message.setJMSMessageID( "ID:" + timestampSequence + "-" +
			session.getConnection().getConnectionId() );
		// The file name carries the metadata, and decode reads it back from the name in waiting
		// and read.
		final String name = transcoder.encodeMetadata( message );
		final List<File> boxes = new ArrayList<File>();
		if ( publishing ) {
			final File subscriptions = new File( directory, SUBSCRIPTIONS );
			for ( final String subscription : FileSystem.list( subscriptions ) ) {
				boxes.add( new File( subscriptions, subscription ) );
			}
		} else {
			boxes.add( directory );
		}
		for ( final File box : boxes ) {
			// The body is complete before the rename into target, so a listing of target in
			// waiting only sees whole files.
			final File temp = new File( folder( box, TEMP ), name );
			final OutputStream out = new FileOutputStream( temp );
			try {
				( (MessageImpl)message ).writeBody( out );
			} finally {
				out.close();
			}
			final File target = new File( folder( box, TARGET ), name );
			// In a transacted session the temp and target pair is passed to session.hold instead
			// of being renamed now, so the message does not reach target at this point.
			if ( session.getTransacted() ) {
				session.hold( temp, target, null );
			} else {
				FileSystem.rename( temp, target );
			}
		}
	}

	/**
	 * Waits for a message: timeout 0 waits until closed, a negative timeout
	 * scans once.
	 */
	public Message receive( final long timeout ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"receive(), timeout = " + timeout );
		// end is used only for a positive timeout; zero and negative timeouts never compare
		// against it.
		final long end = System.currentTimeMillis() + timeout;
		while ( !closed ) {
			// While the connection is stopped, the loop keeps polling without claiming, so
			// messages stay in target.
			if ( session.getConnection().isStarted() ) {
				final Message message = claim();
				if ( message != null ) {
					return message;
				}
			}
			// A negative timeout stops after one scan, and zero never stops here. With timeout 250
			// and polling 100, the scans run at about 0, 100, 200 and 300, then the loop stops, so
			// the last scan can come up to one interval late.
			if ( timeout < 0 || timeout > 0 && System.currentTimeMillis() >= end ) {
				break;
			}
			try {
				Thread.sleep( configuration.getPollingInterval() );
			} catch ( InterruptedException e ) {
				// Restores the interrupt flag for the caller and returns null.
				Thread.currentThread().interrupt();
				break;
			}
		}
		return null;
	}

	/**
	 * Tries the waiting entries in order and returns the first one that can be moved out of target
	 * and has not expired.
	 */
	private Message claim() throws JMSException {
		final File target = new File( directory, TARGET );
		final boolean held = session.holdsReceived();
		for ( final Entry entry : waiting() ) {
			final File claimed =
				new File( folder( directory, held ? PROCESSING : PROCESSED ), entry.name );
			try {
				// This rename is the claim: once the file has moved, no other listing of target
				// sees it. A failed rename is caught below and the next entry is tried.
				FileSystem.rename( new File( target, entry.name ), claimed );
				final MessageImpl message = read( claimed, entry.name );
				final long expiration = message.getJMSExpiration();
				// Expiry is checked only after the claim, so an expired file is moved into expired
				// and never returned, although waiting and browse still list it.
				if ( expiration != 0 && expiration <= System.currentTimeMillis() ) {
					FileSystem.rename( claimed,
						new File( folder( directory, EXPIRED ), entry.name ) );
					continue;
				}
				// When the session holds received messages, the file waits in processing, and the
				// session gets its processed path and its original target path.
				if ( held ) {
					session.hold( claimed, new File( folder( directory, PROCESSED ),
						entry.name ), new File( target, entry.name ) );
				}
				return message;
			} catch ( FileSystem.FileSystemException e ) {
				log.trace( e.getMessage() );
			}
		}
		return null;
	}

	/**
	 * The waiting messages that the selector takes, in delivery order.
	 */
	private List<Entry> waiting() throws JMSException {
		// Builds the list from file names alone; only the entry that is claimed or browsed has its
		// body read.
		final File target = new File( directory, TARGET );
		final List<Entry> entries = new ArrayList<Entry>();
		for ( final String name : FileSystem.list( target ) ) {
			// Passing true decodes only priority and selector data, and the selector text goes to
			// the transcoder.
			final MessageImpl message = decode( new File( target, name ), name, true );
			// The selector must give Boolean.TRUE, so a null or FALSE result excludes the message.
			// noLocal drops IDs ending in this connection's ID, which send appends.
			if ( ( expression == null ||
				Boolean.TRUE.equals( expression.getValue( message ) ) ) &&
				!( noLocal && message.getJMSMessageID().endsWith(
					"-" + session.getConnection().getConnectionId() ) ) ) {
				entries.add( new Entry( name, message ) );
			}
		}
		Collections.sort( entries );
		return entries;
	}

	/**
	 * Reads the waiting messages in place without renaming them, so they stay in target for
	 * receivers. If a file is claimed between listing and reading, the IOException surfaces as a
	 * DropboxMQJMSException.
	 */
	public List<Message> browse() throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "browse()" );
		final List<Message> messages = new ArrayList<Message>();
		for ( final Entry entry : waiting() ) {
			messages.add( read( new File( new File( directory, TARGET ),
				entry.name ), entry.name ) );
		}
		return messages;
	}

	private MessageImpl decode( final File file, final String name,
		final boolean priorityAndSelectorOnly ) throws JMSException {
		try {
			return (MessageImpl)transcoder.decodeMetadata( session, file, name,
				priorityAndSelectorOnly,
				priorityAndSelectorOnly ? messageSelector : null );
		} catch ( IOException e ) {
			throw new DropboxMQJMSException( e );
		}
	}

	private MessageImpl read( final File file, final String name )
		throws JMSException {
		// Full metadata comes from the name and the body from the file contents, and the
		// destination is then set to this Dropbox's object.
		final MessageImpl message = decode( file, name, false );
		try {
			final InputStream in = new FileInputStream( file );
			try {
				message.readBody( in );
			} finally {
				in.close();
			}
		} catch ( IOException e ) {
			throw new DropboxMQJMSException( e );
		}
		message.setJMSDestination( destination );
		return message;
	}

	public void subscribe() {
		LogHelper.logMethod( log, toObjectString(), "subscribe()" );
		// Creating target also creates the subscription folder, which puts it in every later
		// publisher listing.
		folder( directory, TARGET );
	}

	public void unsubscribe() {
		LogHelper.logMethod( log, toObjectString(), "unsubscribe()" );
		// Removes the subscription folder with any unread messages, so publishers stop writing to
		// it.
		FileSystem.delete( directory );
	}

	public void close() {
		LogHelper.logMethod( log, toObjectString(), "close()" );
		// A receive in progress returns null at its next loop check, after its current sleep.
		closed = true;
	}

	final protected String toObjectString() { return super.toString(); }

	private static class Entry implements Comparable<Entry> {
		private final String name;
		private final int priority;
		private final long timestamp;
		private final int sequence;

		Entry( final String name, final MessageImpl message ) throws JMSException {
			this.name = name;
			priority = message.getJMSPriority();
			timestamp = message.getJMSTimestamp();
			sequence = message.getSequence();
		}

		public int compareTo( final Entry other ) {
			// Higher priority first, then earlier timestamp, then lower sequence. For example,
			// priority 9 against 4 gives 4 - 9 = -5, so the priority 9 message sorts ahead.
			return priority != other.priority ? other.priority - priority :
				timestamp != other.timestamp ?
					Long.compare( timestamp, other.timestamp ) :
					sequence - other.sequence;
		}
	}
}
