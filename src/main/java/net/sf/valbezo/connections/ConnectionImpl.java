/*
 * Implements a JMS connection over a directory tree. Construction makes sure the configured root
 * directory exists. Every session created through the connection is recorded, so close can close
 * them all and then report to the managed connection. Each connection gets a random base-36 id,
 * and newName appends a rising counter to it to make names. Connection consumers are not offered,
 * and the subclasses only add JMS connection interfaces.
 */
package net.sf.valbezo.connections;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.FileSystem;
import net.sf.valbezo.LogHelper;
import net.sf.valbezo.resource.spi.ManagedConnectionImpl;
import net.sf.valbezo.sessions.SessionImpl;
import net.sf.valbezo.sessions.XASessionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A connection to the dropboxes under the configured root; the session
 * factories of each kind of connection are here, its subclasses say which
 * kinds they offer.
 */
public class ConnectionImpl implements Connection {
	private static final Log log = LogFactory.getLog( ConnectionImpl.class );

	private final Configuration configuration;
	/**
	 * An unsigned right shift by one makes the random long non-negative, so the base-36 text has
	 * no minus sign.
	 */
	private final String connectionId =
		Long.toString( new SecureRandom().nextLong() >>> 1, 36 );
	private final List<SessionImpl> sessions = new ArrayList<SessionImpl>();
	private ManagedConnectionImpl managedConnection;
	private String clientID = null;
	private ExceptionListener exceptionListener = null;
	/**
	 * Volatile so a change made by start or stop is seen by threads reading isStarted without a
	 * lock.
	 */
	private volatile boolean started = false;
	private boolean closed = false;
	private int names = 0;

	public ConnectionImpl( final ManagedConnectionImpl managedConnection,
		final Configuration configuration ) throws JMSException {
		LogHelper.logMethod( log, toObjectString(),
			"ConnectionImpl(), configuration = " + configuration );
		this.managedConnection = managedConnection;
		this.configuration = configuration;
		// mkdirs ignores its own result, so success is judged by isDirectory afterwards; a root
		// that already exists passes.
		if ( !FileSystem.mkdirs( configuration.getRootDirectory() ).isDirectory() ) {
			throw new JMSException( "Couldn't make " +
				configuration.getRootDirectory() );
		}
	}

	/**
	 * Returns rather than throws, so callers write throw notOffered(...) and the compiler sees the
	 * method end.
	 */
	public static JMSException notOffered( final String what ) {
		return new JMSException( what + " is not offered" );
	}

	public Configuration getConfiguration() { return configuration; }

	public String getConnectionId() { return connectionId; }

	/**
	 * Synchronized so two callers never get the same counter value; with id k3x the names run
	 * k3x_1, k3x_2, and so on.
	 */
	public synchronized String newName() { return connectionId + "_" + ( ++names ); }

	public boolean isStarted() { return started; }

	public void setManagedConnection( final ManagedConnectionImpl managedConnection ) {
		this.managedConnection = managedConnection;
	}

	/**
	 * Generic so callers get back the exact session type they created while it is recorded for
	 * close.
	 */
	private <T extends SessionImpl> T add( final T session ) {
		sessions.add( session );
		return session;
	}

	public Session createSession( final boolean transacted,
		final int acknowledgeMode ) {
		LogHelper.logMethod( log, toObjectString(), "createSession(), transacted = " +
			transacted + ", acknowledgeMode = " + acknowledgeMode );
		return add( new SessionImpl( this, transacted, acknowledgeMode ) );
	}

	public QueueSession createQueueSession( final boolean transacted,
		final int acknowledgeMode ) {
		// The cast works only if SessionImpl also implements QueueSession; the same holds for the
		// topic and XA casts below.
		return (QueueSession)createSession( transacted, acknowledgeMode );
	}

	public TopicSession createTopicSession( final boolean transacted,
		final int acknowledgeMode ) {
		return (TopicSession)createSession( transacted, acknowledgeMode );
	}

	public XASession createXASession() {
		LogHelper.logMethod( log, toObjectString(), "createXASession()" );
		return add( new XASessionImpl( this ) );
	}

	public XAQueueSession createXAQueueSession() {
		return (XAQueueSession)createXASession();
	}

	public XATopicSession createXATopicSession() {
		return (XATopicSession)createXASession();
	}

	public String getClientID() { return clientID; }

	public void setClientID( final String clientID ) { this.clientID = clientID; }

	/**
	 * A new anonymous object on each call, reporting JMS 1.1 and no JMSX property names.
	 */
	public ConnectionMetaData getMetaData() {
		return new ConnectionMetaData() {
			public String getJMSVersion() { return "1.1"; }

			public int getJMSMajorVersion() { return 1; }

			public int getJMSMinorVersion() { return 1; }

			public String getJMSProviderName() { return "ValbeZo"; }

			public String getProviderVersion() { return "1.0"; }

			public int getProviderMajorVersion() { return 1; }

			public int getProviderMinorVersion() { return 0; }

			public Enumeration getJMSXPropertyNames() {
				return Collections.enumeration( Collections.emptyList() );
			}
		};
	}

	public ExceptionListener getExceptionListener() { return exceptionListener; }

	public void setExceptionListener( final ExceptionListener exceptionListener ) {
		this.exceptionListener = exceptionListener;
	}

	public void start() {
		LogHelper.logMethod( log, toObjectString(), "start()" );
		started = true;
	}

	public void stop() {
		LogHelper.logMethod( log, toObjectString(), "stop()" );
		started = false;
	}

	/**
	 * The flags are set before the sessions are closed, and the managed connection is told last. A
	 * second call returns at once. If a session's close throws, the remaining sessions and the
	 * notice are skipped.
	 */
	public void close() throws JMSException {
		LogHelper.logMethod( log, toObjectString(), "close()" );
		if ( closed ) {
			return;
		}
		closed = true;
		started = false;
		for ( final SessionImpl session : sessions ) {
			session.close();
		}
		// Goes to the managed connection set last, by the constructor or by setManagedConnection.
		managedConnection.connectionClosed( this );
	}

	/**
	 * All four connection-consumer factories throw the same not-offered exception.
	 */
	public ConnectionConsumer createConnectionConsumer( final Destination destination,
		final String messageSelector, final ServerSessionPool sessionPool,
		final int maxMessages ) throws JMSException {
		throw notOffered( "ConnectionConsumer" );
	}

	public ConnectionConsumer createConnectionConsumer( final Queue queue,
		final String messageSelector, final ServerSessionPool sessionPool,
		final int maxMessages ) throws JMSException {
		throw notOffered( "ConnectionConsumer" );
	}

	public ConnectionConsumer createConnectionConsumer( final Topic topic,
		final String messageSelector, final ServerSessionPool sessionPool,
		final int maxMessages ) throws JMSException {
		throw notOffered( "ConnectionConsumer" );
	}

	public ConnectionConsumer createDurableConnectionConsumer( final Topic topic,
		final String subscriptionName, final String messageSelector,
		final ServerSessionPool sessionPool, final int maxMessages )
		throws JMSException {
		throw notOffered( "ConnectionConsumer" );
	}

	/**
	 * Object's identity string, used in trace lines; final so every subclass logs the same way.
	 */
	final protected String toObjectString() { return super.toString(); }
}
