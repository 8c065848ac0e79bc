/*
 * Session that is both the JMS XA session and its own XAResource: work is held as in a transacted
 * session, and only the resource's commit and rollback settle it. Transaction ids are logged but
 * not stored, so the session holds one pending unit at a time whatever the Xid.
 */
package net.sf.valbezo.sessions;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.TransactionInProgressException;
import javax.jms.XAQueueSession;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import net.sf.valbezo.LogHelper;
import net.sf.valbezo.connections.ConnectionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A session whose work is held like a transacted session's and applied or
 * undone through its XAResource.
 */
public class XASessionImpl extends SessionImpl
	implements XAQueueSession, XATopicSession, XAResource {
	private static final Log log = LogFactory.getLog( XASessionImpl.class );

	public XASessionImpl( final ConnectionImpl connection ) {
		// Transacted with SESSION_TRANSACTED, so sends and receives stay pending until the XA
		// commit or rollback.
		super( connection, true, Session.SESSION_TRANSACTED );
	}

	public Session getSession() { return this; }

	public QueueSession getQueueSession() { return this; }

	public TopicSession getTopicSession() { return this; }

	public XAResource getXAResource() { return this; }

	public void commit() throws JMSException {
		// Direct JMS commit and rollback are refused, so the transaction manager stays the only
		// party that settles work.
		throw new TransactionInProgressException( "Commit through the XAResource" );
	}

	public void rollback() throws JMSException {
		throw new TransactionInProgressException( "Roll back through the XAResource" );
	}

	private void settleXA( final boolean commit ) throws XAException {
		try {
			settle( commit );
		} catch ( JMSException e ) {
			// Any settle failure is reported as a resource-manager error with the JMSException
			// kept as cause.
			final XAException exception = new XAException( XAException.XAER_RMERR );
			exception.initCause( e );
			throw exception;
		}
	}

	public void start( final Xid xid, final int flags ) {
		LogHelper.logMethod( log, toObjectString(), "start(), xid = " + xid );
	}

	public void end( final Xid xid, final int flags ) {
		LogHelper.logMethod( log, toObjectString(), "end(), xid = " + xid );
	}

	public int prepare( final Xid xid ) {
		LogHelper.logMethod( log, toObjectString(), "prepare(), xid = " + xid );
		// Always votes OK without checking pending work; commit below ignores onePhase, so both
		// paths settle the same way.
		return XA_OK;
	}

	public void commit( final Xid xid, final boolean onePhase ) throws XAException {
		LogHelper.logMethod( log, toObjectString(), "commit(), xid = " + xid +
			", onePhase = " + onePhase );
		settleXA( true );
	}

	public void rollback( final Xid xid ) throws XAException {
		LogHelper.logMethod( log, toObjectString(), "rollback(), xid = " + xid );
		settleXA( false );
	}

	public void forget( final Xid xid ) {
	}

	public Xid[] recover( final int flag ) { return new Xid[ 0 ]; }

	/**
	 * Identity only: two sessions are never treated as one resource manager.
	 */
	public boolean isSameRM( final XAResource resource ) { return resource == this; }

	public int getTransactionTimeout() { return 0; }

	/**
	 * Returning false reports that the timeout was not set; getTransactionTimeout stays 0.
	 */
	public boolean setTransactionTimeout( final int seconds ) { return false; }
}
