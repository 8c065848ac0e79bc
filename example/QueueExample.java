/*
 * Demonstrates the queue flow end to end: a managed connection factory pointed at the root
 * directory yields a queue connection factory, then a connection, a non-transacted
 * auto-acknowledging session and a queue named example. Two text messages are sent, the connection
 * is started, and messages are received and printed until none arrives.
 */
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;

import net.sf.valbezo.resource.spi.factories.QueueManagedConnectionFactoryImpl;

/**
 * Sends two messages of different priorities to a queue under the root
 * directory given as the argument, then receives and prints them.
 */
public class QueueExample {
	public static void main( final String[] args ) throws Exception {
		final QueueManagedConnectionFactoryImpl managedConnectionFactory =
			new QueueManagedConnectionFactoryImpl();
		// The root directory must be given as the first argument; without it args[0] throws.
		managedConnectionFactory.setRoot( args[ 0 ] );
		final QueueConnectionFactory factory =
			(QueueConnectionFactory)managedConnectionFactory.createConnectionFactory();
		final QueueConnection connection = factory.createQueueConnection();
		final Session session =
			connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
		final Queue queue = session.createQueue( "example" );
		final MessageProducer producer = session.createProducer( queue );
		producer.send( session.createTextMessage( "sent first, priority 4" ) );
		// Priority 9 with time-to-live 0, keeping the producer's delivery mode.
		producer.send( session.createTextMessage( "sent second, priority 9" ),
			producer.getDeliveryMode(), 9, 0 );
		connection.start();
		final MessageConsumer consumer = session.createConsumer( queue );
		// receive returns null after waiting 1000 ms with no message, which ends the loop.
		for ( Message message; ( message = consumer.receive( 1000 ) ) != null; ) {
			System.out.println( ( (TextMessage)message ).getText() );
		}
		connection.close();
	}
}
