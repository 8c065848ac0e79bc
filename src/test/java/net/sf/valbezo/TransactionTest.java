/*
 * Runs transacted, client-acknowledge and XA sessions against one queue named work. It follows
 * each message's state by counting files in the temp, target, processing and processed
 * subdirectories under work. plain() gives an auto-acknowledge session on its own queue
 * connection, used to seed and read messages outside any transaction. xa() runs one script through
 * the resource and session of each XA connection kind in turn, reusing one Xid.
 */
package net.sf.valbezo;

import static org.junit.Assert.*;

import java.io.File;

import javax.jms.*;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import net.sf.valbezo.connectionfactories.XAConnectionFactoryImpl;
import net.sf.valbezo.connectionfactories.XATopicConnectionFactoryImpl;
import net.sf.valbezo.resource.spi.DefaultConnectionManager;
import net.sf.valbezo.resource.spi.factories.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransactionTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private Queue queue;

	@Before public void queue() {
		// The queue is built directly from its name, which is also the directory that count looks
		// under.
		queue = new net.sf.valbezo.destinations.QueueImpl( "work" );
	}

	private Object factory( final AbstractManagedConnectionFactory factory )
		throws Exception {
		factory.setRoot( folder.getRoot().getPath() );
		return factory.createConnectionFactory();
	}

	private int count( final String name ) {
		// Counts the entries in one state subdirectory of the work queue.
		return FileSystem.list( new File( folder.getRoot(), "work/" + name ) ).length;
	}

	private Session plain() throws Exception {
		final Connection connection = ( (ConnectionFactory)factory(
			new QueueManagedConnectionFactoryImpl() ) ).createConnection();
		connection.start();
		return connection.createSession( false, Session.AUTO_ACKNOWLEDGE );
	}

	@Test public void aTransactedSessionHoldsSendsAndReceivesUntilCommit()
		throws Exception {
		final Connection connection = ( (ConnectionFactory)factory(
			new ManagedConnectionFactoryImpl() ) ).createConnection();
		connection.start();
		final Session session = connection.createSession( true, 0 );
		final MessageProducer producer = session.createProducer( queue );
		producer.send( session.createTextMessage( "discarded" ) );
		session.rollback();
		// A rolled-back send leaves no file in temp or target.
		assertEquals( 0, count( "temp" ) + count( "target" ) );
		producer.send( session.createTextMessage( "kept" ) );
		assertEquals( 0, count( "target" ) );
		session.commit();
		assertEquals( 1, count( "target" ) );
		final MessageConsumer consumer = session.createConsumer( queue );
		assertNotNull( consumer.receive( 500 ) );
		// A received message moves to processing. A rollback puts it back in target so it can be
		// received again, and a commit moves it to processed.
		assertEquals( 1, count( "processing" ) );
		session.rollback();
		assertEquals( 1, count( "target" ) );
		assertNotNull( consumer.receive( 500 ) );
		session.commit();
		assertEquals( 1, count( "processed" ) );
		assertEquals( 0, count( "processing" ) + count( "target" ) );
	}

	@Test public void clientAcknowledgeHoldsReceivesUntilAcknowledged()
		throws Exception {
		// The message is made on one plain session and sent from another, fresh one.
		plain().createProducer( queue ).send( plain().createTextMessage( "ack" ) );
		final Connection connection = ( (ConnectionFactory)factory(
			new ManagedConnectionFactoryImpl() ) ).createConnection();
		connection.start();
		final Session session = connection.createSession( false,
			Session.CLIENT_ACKNOWLEDGE );
		final MessageConsumer consumer = session.createConsumer( queue );
		consumer.receive( 500 );
		assertEquals( 1, count( "processing" ) );
		// recover makes the unacknowledged message deliverable again, and acknowledging the
		// redelivered copy completes it.
		session.recover();
		consumer.receive( 500 ).acknowledge();
		assertEquals( 1, count( "processed" ) );
		assertEquals( 0, count( "processing" ) + count( "target" ) );
		// Both client-acknowledge and auto-acknowledge sessions are not transacted, so commit and
		// rollback throw IllegalStateException.
		for ( final Session notTransacted : new Session[] { session, plain() } ) {
			try {
				notTransacted.commit();
				fail();
			} catch ( javax.jms.IllegalStateException expected ) {
			}
			try {
				notTransacted.rollback();
				fail();
			} catch ( javax.jms.IllegalStateException expected ) {
			}
		}
	}

	/**
	 * A fixed Xid with format 1, global id {1} and branch {2}. Each run of xa() finishes this Xid
	 * with commit before the next run starts it again.
	 */
	private static final Xid XID = new Xid() {
		public int getFormatId() { return 1; }

		public byte[] getGlobalTransactionId() { return new byte[] { 1 }; }

		public byte[] getBranchQualifier() { return new byte[] { 2 }; }
	};

	/** Sends and receives under XA on the session, committing or rolling back. */
	private void xa( final XASession session, final XAResource resource )
		throws Exception {
		final Session plain = plain();
		plain.createProducer( queue ).send( plain.createTextMessage( "in" ) );
		resource.start( XID, XAResource.TMNOFLAGS );
		session.getSession().createProducer( queue ).send(
			session.createTextMessage( "out" ) );
		final MessageConsumer consumer = session.getSession().createConsumer( queue );
		assertEquals( "in", ( (TextMessage)consumer.receive( 500 ) ).getText() );
		// After end, target is still empty: "out" is not yet visible and "in" is held in
		// processing. Rolling back returns "in" to target.
		resource.end( XID, XAResource.TMSUCCESS );
		assertEquals( 0, count( "target" ) );
		resource.rollback( XID );
		assertEquals( 1, count( "target" ) );
		assertNotNull( consumer.receive( 500 ) );
		session.getSession().createProducer( queue ).send(
			session.createTextMessage( "out" ) );
		// The receive and send that follow take effect at commit. false asks for two-phase commit,
		// which is why prepare is called first and must vote XA_OK.
		assertEquals( XAResource.XA_OK, resource.prepare( XID ) );
		resource.commit( XID, false );
		assertEquals( "out", ( (TextMessage)plain.createConsumer( queue ).
			receive( 500 ) ).getText() );
		try {
			// A session under XA refuses its own commit with TransactionInProgressException.
			session.commit();
			fail();
		} catch ( TransactionInProgressException expected ) {
		}
	}

	@Test public void xaWorkIsAppliedAtCommitAndUndoneAtRollback() throws Exception {
		final XAConnection connection = ( (XAConnectionFactory)factory(
			new XAManagedConnectionFactoryImpl() ) ).createXAConnection();
		connection.start();
		final XASession session = connection.createXASession();
		xa( session, session.getXAResource() );

		final XAQueueConnectionFactory queues = (XAQueueConnectionFactory)factory(
			new XAQueueManagedConnectionFactoryImpl() );
		// The XA factory's plain createQueueConnection returns a connection that is not an
		// XAConnection.
		assertFalse( queues.createQueueConnection() instanceof XAConnection );
		final XAQueueConnection queueConnection = queues.createXAQueueConnection();
		queueConnection.start();
		final XAQueueSession queueSession = queueConnection.createXAQueueSession();
		xa( queueSession, queueSession.getXAResource() );
		assertNotNull( queueSession.getQueueSession() );

		final XATopicConnectionFactoryImpl topics = (XATopicConnectionFactoryImpl)
			factory( new XATopicManagedConnectionFactoryImpl() );
		assertFalse( topics.createTopicConnection() instanceof XAConnection );
		final XATopicConnection topicConnection = topics.createXATopicConnection();
		topicConnection.start();
		final XATopicSession topicSession = topicConnection.createXATopicSession();
		xa( topicSession, topicSession.getXAResource() );
		assertNotNull( topicSession.getTopicSession() );
	}

	@Test public void aNonXAManagedConnectionFactoryRefusesXA() throws Exception {
		final ManagedConnectionFactoryImpl managedConnectionFactory =
			new ManagedConnectionFactoryImpl();
		managedConnectionFactory.setRoot( folder.getRoot().getPath() );
		final Configuration configuration =
			managedConnectionFactory.getConfigurationInstance();
		try {
			// The XA connection factory is built here on a non-XA managed connection factory, and
			// createXAConnection must throw JMSException.
			new XAConnectionFactoryImpl( configuration,
				new ManagedConnectionFactoryImpl( configuration ),
				new DefaultConnectionManager() ).createXAConnection();
			fail();
		} catch ( JMSException expected ) {
		}
	}
}
