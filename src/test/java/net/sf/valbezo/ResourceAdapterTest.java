/*
 * Tests the resource-adapter layer end to end over a temporary folder. A queue managed connection
 * factory hands out a JMS connection factory, and a lambda ConnectionManager records each managed
 * connection it makes, so the test can then drive those connections as an application server
 * would. It checks close events, a managed connection's metadata, log writer and unsupported
 * operations, how the adapter's settings fill in a factory's unset ones, and factory equality.
 */
package net.sf.valbezo;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.jms.*;
import javax.resource.NotSupportedException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnection;

import net.sf.valbezo.resource.spi.ConnectionRequestInfoImpl;
import net.sf.valbezo.resource.spi.ResourceAdapterImpl;
import net.sf.valbezo.resource.spi.factories.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceAdapterTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test public void anApplicationServerDrivesTheManagedConnection() throws Exception {
		final QueueManagedConnectionFactoryImpl factory =
			new QueueManagedConnectionFactoryImpl();
		factory.setRoot( folder.getRoot().getPath() );
		final List<ManagedConnection> pool = new ArrayList<ManagedConnection>();
		// Each request makes a new managed connection and returns a handle from it. The list keeps
		// the managed side reachable, so pool.get(0) is the one behind the connection made below.
		final ConnectionManager manager = ( mcf, info ) -> {
			pool.add( mcf.createManagedConnection( null, info ) );
			return pool.get( pool.size() - 1 ).getConnection( null, info );
		};
		final QueueConnection connection = ( (QueueConnectionFactory)factory.
			createConnectionFactory( manager ) ).createQueueConnection();
		final QueueSession session =
			connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
		final Queue queue = session.createQueue( "served" );
		session.createSender( queue ).send( session.createTextMessage( "served" ) );
		connection.start();
		// receive(500) waits up to 500 ms. If no message arrives, the null result makes getText
		// throw rather than fail an assertion.
		assertEquals( "served", ( (TextMessage)session.createReceiver( queue ).
			receive( 500 ) ).getText() );

		final ManagedConnection managed = pool.get( 0 );
		// This connection is made directly on the factory, not through the manager, so the
		// listener added next hears only its events.
		final ManagedConnection other = factory.createManagedConnection( null,
			new ConnectionRequestInfoImpl( false ) );
		final List<Object> closed = new ArrayList<Object>();
		final ConnectionEventListener listener = new ConnectionEventListener() {
			public void connectionClosed( final ConnectionEvent event ) {
				assertEquals( ConnectionEvent.CONNECTION_CLOSED, event.getId() );
				closed.add( event.getConnectionHandle() );
			}
			public void localTransactionStarted( final ConnectionEvent event ) { }
			public void localTransactionCommitted( final ConnectionEvent event ) { }
			public void localTransactionRolledback( final ConnectionEvent event ) { }
			public void connectionErrorOccurred( final ConnectionEvent event ) { }
		};
		other.addConnectionEventListener( listener );
		// Moving the handle onto other means closing it reports CONNECTION_CLOSED to other's
		// listener, with that same handle as the event's connection handle.
		other.associateConnection( connection );
		connection.close();
		assertEquals( 1, closed.size() );
		assertSame( connection, closed.get( 0 ) );

		// destroy reports this still-open handle as closed too, which makes the second entry in
		// the list.
		final Connection open = (Connection)other.getConnection( null, null );
		other.destroy();
		assertSame( open, closed.get( 1 ) );
		other.cleanup();
		assertEquals( "ValbeZo", managed.getMetaData().getEISProductName() );
		final PrintWriter writer = new PrintWriter( new StringWriter() );
		managed.setLogWriter( writer );
		assertSame( writer, managed.getLogWriter() );
		// With all-null arguments no existing managed connection is matched, and the result is
		// null.
		assertNull( factory.matchManagedConnections( null, null, null ) );
		try {
			managed.getXAResource();
			fail();
		} catch ( NotSupportedException expected ) {
		}
		try {
			managed.getLocalTransaction();
			fail();
		} catch ( NotSupportedException expected ) {
		}
		try {
			new ResourceAdapterImpl().endpointActivation( null, null );
			fail();
		} catch ( NotSupportedException expected ) {
		}
	}

	@Test public void theAdapterFillsWhatTheFactoryLeavesUnset() throws Exception {
		final ResourceAdapterImpl adapter = new ResourceAdapterImpl();
		// The adapter is started with a null bootstrap context before any of its properties are
		// set.
		adapter.start( null );
		adapter.setRoot( folder.newFolder( "adapter" ).getPath() );
		adapter.setPollingInterval( 5L );
		final ManagedConnectionFactoryImpl factory = new ManagedConnectionFactoryImpl();
		factory.setResourceAdapter( adapter );
		// The factory has no root of its own, so it takes the adapter's root and 5 ms polling
		// interval; once its own root is set, that value wins.
		assertEquals( adapter.getRoot(),
			factory.getConfigurationInstance().getRootDirectory().getPath() );
		assertEquals( 5L, factory.getConfigurationInstance().getPollingInterval() );
		factory.setRoot( folder.getRoot().getPath() );
		assertEquals( folder.getRoot(),
			factory.getConfigurationInstance().getRootDirectory() );
		adapter.stop();
	}

	/**
	 * Equality depends on the concrete class and the root and polling interval. Equal factories
	 * share a hash code, and changing one root breaks equality.
	 */
	@Test public void factoriesAreEqualByClassAndProperties() {
		final QueueManagedConnectionFactoryImpl one = new QueueManagedConnectionFactoryImpl();
		final QueueManagedConnectionFactoryImpl two = new QueueManagedConnectionFactoryImpl();
		final TopicManagedConnectionFactoryImpl topic = new TopicManagedConnectionFactoryImpl();
		for ( final AbstractManagedConnectionFactory factory :
			new AbstractManagedConnectionFactory[] { one, two, topic } ) {
			factory.setRoot( "/a" );
			factory.setPollingInterval( 50L );
		}
		assertEquals( one, two );
		assertEquals( one.hashCode(), two.hashCode() );
		assertNotEquals( one, topic );
		two.setRoot( "/b" );
		assertNotEquals( one, two );
	}
}
