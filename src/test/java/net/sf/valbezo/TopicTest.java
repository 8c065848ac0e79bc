/*
 * Uses one started topic connection with a client id over a temporary folder to check publish and
 * subscribe. It covers ordinary subscribers, durable subscriptions, noLocal, and a browser's
 * priority order. It also checks replies through a temporary queue, listener delivery that pauses
 * while the connection is stopped, and a blocking receive that ends when the connection closes.
 * Some asserts look at the on-disk layout under the root folder.
 */
package net.sf.valbezo;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.*;

import net.sf.valbezo.resource.spi.factories.QueueManagedConnectionFactoryImpl;
import net.sf.valbezo.resource.spi.factories.TopicManagedConnectionFactoryImpl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TopicTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private TopicConnectionFactory factory;
	private TopicConnection connection;
	private TopicSession session;
	private Topic topic;

	@Before public void connect() throws Exception {
		final TopicManagedConnectionFactoryImpl managedConnectionFactory =
			new TopicManagedConnectionFactoryImpl();
		managedConnectionFactory.setRoot( folder.getRoot().getPath() );
		factory = (TopicConnectionFactory)managedConnectionFactory.
			createConnectionFactory();
		connection = factory.createTopicConnection();
		// The client id is set before any session exists, so that the durable subscriptions named
		// below have a client to belong to.
		connection.setClientID( "client" );
		session = connection.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
		topic = session.createTopic( "news" );
		connection.start();
	}

	private static String text( final Message message ) throws JMSException {
		return message == null ? null : ( (TextMessage)message ).getText();
	}

	@Test public void everySubscriberGetsEachMessageOnce() throws Exception {
		final TopicPublisher publisher = session.createPublisher( topic );
		// Published before any subscriber exists, so neither subscriber receives it.
		publisher.publish( session.createTextMessage( "unheard" ) );
		final TopicSubscriber first = session.createSubscriber( topic );
		final MessageConsumer second = session.createConsumer( topic );
		publisher.publish( session.createTextMessage( "1" ) );
		// The five sends use different publish and send overloads; each subscriber must get 1 to 5
		// in publish order.
		publisher.publish( session.createTextMessage( "2" ), DeliveryMode.PERSISTENT, 4, 0 );
		publisher.publish( topic, session.createTextMessage( "3" ) );
		publisher.publish( topic, session.createTextMessage( "4" ),
			DeliveryMode.PERSISTENT, 4, 0 );
		session.createProducer( topic ).send( session.createTextMessage( "5" ) );
		for ( final MessageConsumer consumer : new MessageConsumer[] { first, second } ) {
			for ( int i = 1; i <= 5; i++ ) {
				assertEquals( "" + i, text( consumer.receive( 500 ) ) );
			}
			assertNull( consumer.receiveNoWait() );
			consumer.close();
		}
		// With both subscribers closed, the topic's subscriptions directory is empty again, so
		// closing an ordinary subscriber removes its subscription from disk.
		assertEquals( 0, new File( folder.getRoot(), "news/subscriptions" ).list().length );
	}

	@Test public void aDurableSubscriptionKeepsMessagesWhileClosed() throws Exception {
		// Closing leaves a durable subscription in place, so a message published meanwhile waits
		// for it.
		session.createDurableSubscriber( topic, "keeper" ).close();
		session.createPublisher( topic ).publish( session.createTextMessage( "kept" ) );
		final TopicSubscriber again = session.createDurableSubscriber( topic, "keeper" );
		assertEquals( "kept", text( again.receive( 500 ) ) );
		again.close();
		// After unsubscribe, the next publish has no subscription to land in, so a newly made
		// durable subscriber of the same name finds nothing.
		session.unsubscribe( "keeper" );
		session.createPublisher( topic ).publish( session.createTextMessage( "lost" ) );
		assertNull( session.createDurableSubscriber( topic, "keeper" ).receiveNoWait() );
	}

	@Test public void aNoLocalSubscriberSkipsItsOwnConnection() throws Exception {
		// With noLocal set to true and no selector, messages published on this subscriber's own
		// connection are skipped.
		final TopicSubscriber subscriber = session.createSubscriber( topic, null, true );
		session.createPublisher( topic ).publish( session.createTextMessage( "own" ) );
		// A second connection from the same factory is never started, but its publish still
		// reaches the subscriber.
		final TopicSession other = factory.createTopicConnection().
			createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
		other.createPublisher( topic ).publish( other.createTextMessage( "other" ) );
		assertEquals( "other", text( subscriber.receive( 500 ) ) );
		assertNull( subscriber.receiveNoWait() );
	}

	@Test public void aBrowserListsInDeliveryOrderAndLeavesMessagesWaiting()
		throws Exception {
		final Queue queue = session.createQueue( "browsed" );
		final MessageProducer producer = session.createProducer( queue );
		producer.send( session.createTextMessage( "low" ), DeliveryMode.PERSISTENT, 1, 0 );
		producer.send( session.createTextMessage( "high" ), DeliveryMode.PERSISTENT, 9, 0 );
		// Browsing twice shows the first browse removed nothing; the priority-9 message is listed
		// ahead of the priority-1 one.
		for ( int i = 0; i < 2; i++ ) {
			final List<?> messages = Collections.list(
				session.createBrowser( queue ).getEnumeration() );
			assertEquals( 2, messages.size() );
			assertEquals( "high", text( (Message)messages.get( 0 ) ) );
		}
	}

	@Test public void aReplyReachesATemporaryQueue() throws Exception {
		final QueueManagedConnectionFactoryImpl queues =
			new QueueManagedConnectionFactoryImpl();
		queues.setRoot( folder.getRoot().getPath() );
		final QueueConnection connection = ( (QueueConnectionFactory)queues.
			createConnectionFactory() ).createQueueConnection();
		final QueueSession requester =
			connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
		final QueueSession responder =
			connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
		connection.start();
		// The reply address travels in JMSReplyTo, and the responder reads it back from the
		// received request.
		final TemporaryQueue replies = requester.createTemporaryQueue();
		final Message request = requester.createTextMessage( "ping" );
		request.setJMSReplyTo( replies );
		requester.createSender( requester.createQueue( "requests" ) ).send( request );
		final Message received = responder.createReceiver(
			responder.createQueue( "requests" ) ).receive( 500 );
		// A sender made with a null queue takes its destination on each send.
		responder.createSender( null ).send( (Queue)received.getJMSReplyTo(),
			responder.createTextMessage( "pong" ) );
		assertEquals( "pong", text( requester.createReceiver( replies ).receive( 500 ) ) );
		// A temporary queue is kept as a directory under the root, named by the queue; delete
		// removes that directory.
		final File directory = new File( folder.getRoot(), replies.getQueueName() );
		assertTrue( directory.exists() );
		replies.delete();
		assertFalse( directory.exists() );
		assertNotNull( requester.createTemporaryTopic().getTopicName() );
	}

	@Test public void aListenerGetsMessagesOnlyWhileStarted() throws Exception {
		final BlockingQueue<Message> heard = new LinkedBlockingQueue<Message>();
		// The method reference serves as the MessageListener, and each delivered message lands in
		// the blocking queue.
		session.createSubscriber( topic ).setMessageListener( heard::add );
		final TopicPublisher publisher = session.createPublisher( topic );
		publisher.publish( session.createTextMessage( "started" ) );
		assertEquals( "started", text( heard.poll( 2, TimeUnit.SECONDS ) ) );
		connection.stop();
		// The pause lets the stop take effect first. The message published while stopped is held,
		// then delivered once the connection starts again.
		Thread.sleep( 200 );
		publisher.publish( session.createTextMessage( "stopped" ) );
		assertNull( heard.poll( 400, TimeUnit.MILLISECONDS ) );
		connection.start();
		assertEquals( "stopped", text( heard.poll( 2, TimeUnit.SECONDS ) ) );
	}

	@Test public void closingTheConnectionEndsAWaitingReceive() throws Exception {
		final TopicSubscriber subscriber = session.createSubscriber( topic );
		final BlockingQueue<String> ended = new LinkedBlockingQueue<String>();
		// receive() with no timeout blocks until the connection closes and then returns null.
		// String.valueOf turns that null into "null", while an exception would put its text in the
		// queue instead.
		new Thread( () -> {
			try {
				ended.add( String.valueOf( subscriber.receive() ) );
			} catch ( JMSException e ) {
				ended.add( e.toString() );
			}
		} ).start();
		Thread.sleep( 200 );
		connection.close();
		assertEquals( "null", ended.poll( 2, TimeUnit.SECONDS ) );
	}
}
