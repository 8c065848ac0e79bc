/*
 * Fills a file-based queue with three text messages that carry typed properties, then checks
 * selectors two ways. Browsers only list the matching messages and leave the queue unchanged, so
 * one setup serves every browse. Consumers remove just what they select and leave the rest for
 * later receivers. Bad selectors must be refused when the consumer is created.
 */
package net.sf.valbezo;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.*;

import net.sf.valbezo.resource.spi.factories.QueueManagedConnectionFactoryImpl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelectorConsumerTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private QueueConnection connection;
	private QueueSession session;
	private Queue queue;

	@Before public void sendThree() throws Exception {
		final QueueManagedConnectionFactoryImpl factory =
			new QueueManagedConnectionFactoryImpl();
		factory.setRoot( folder.getRoot().getPath() );
		connection = ( (QueueConnectionFactory)factory.createConnectionFactory() ).
			createQueueConnection();
		session = connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
		queue = session.createQueue( "selected" );
		final QueueSender sender = session.createSender( queue );
		// A null cell leaves that property unset, so kind is missing only on m2. The qty of m3 is
		// a Double, 3.5, while the others are Integers.
		final Object[][] rows = { // color, weight, kind, qty, country, name
			{ "red", 3.0, "a", 5, "UK", "a_1" }, { "red", 2.0, null, 2, "DE", "ab" },
			{ "blue", 9.0, "b", 3.5, "FR", "a_" } };
		final String[] names = { "color", "weight", "kind", "qty", "country", "name" };
		for ( int i = 0; i < rows.length; i++ ) {
			final Message message = session.createTextMessage( "m" + ( i + 1 ) );
			for ( int j = 0; j < names.length; j++ ) {
				if ( rows[ i ][ j ] != null ) {
					message.setObjectProperty( names[ j ], rows[ i ][ j ] );
				}
			}
			if ( i == 1 ) {
				message.setJMSType( "order" );
			} else if ( i == 2 ) {
				message.setBooleanProperty( "urgent", true );
			}
			// Priority 4 + 2 * i gives 4, 6 and 8 for m1, m2 and m3; a time to live of 0 means the
			// messages never expire.
			sender.send( message, DeliveryMode.PERSISTENT, 4 + 2 * i, 0 );
		}
	}

	private String browse( final String selector ) throws JMSException {
		final List<String> texts = new ArrayList<String>();
		for ( final Object message : Collections.list(
			session.createBrowser( queue, selector ).getEnumeration() ) ) {
			texts.add( ( (TextMessage)message ).getText() );
		}
		// Browse order follows priority, so sorting makes the joined text independent of delivery
		// order.
		Collections.sort( texts );
		return String.join( " ", texts );
	}

	@Test public void selectorsTakeExactlyTheMessagesTheyAreTrueFor() throws Exception {
		assertEquals( "m1", browse( "color = 'red' AND weight > 2.5" ) );
		assertEquals( "m1 m3", browse( "NOT (kind IS NULL)" ) );
		assertEquals( "m2", browse( "kind IS NULL" ) );
		// -qty < -3 means qty > 3, which holds for 5 and 3.5 but not for 2.
		assertEquals( "m1 m3", browse( "-qty < -3" ) );
		// qty * 2 + 1 gives 11, 5 and 8, so only m1 reaches 9.
		assertEquals( "m1", browse( "qty * 2 + 1 >= 9" ) );
		assertEquals( "m2 m3", browse( "JMSPriority BETWEEN 5 AND 9" ) );
		assertEquals( "m2", browse( "country NOT IN ('UK', 'FR')" ) );
		// The Java literal becomes the selector pattern a\_% with escape \, which needs a literal
		// underscore after a. That matches a_1 and a_ but not ab.
		assertEquals( "m1 m3", browse( "name LIKE 'a\\_%' ESCAPE '\\'" ) );
		assertEquals( "m2 m3", browse( "JMSType = 'order' OR urgent = TRUE" ) );
		// missing > 1 is unknown for every message, and NOT of unknown is still unknown, so
		// nothing is selected.
		assertEquals( "", browse( "NOT (missing > 1)" ) );
		// Unknown OR true is true, which selects m3; keywords are accepted in lower case.
		assertEquals( "m3", browse( "missing > 1 or color = 'blue'" ) );
		assertEquals( "m1", browse( "color = 'red' and not (kind is null)" ) );
		// A blank selector selects every message.
		assertEquals( "m1 m2 m3", browse( " " ) );
	}

	@Test public void consumersTakeOnlySelectedMessagesAndLeaveTheRest()
		throws Exception {
		connection.start();
		final MessageConsumer consumer = session.createConsumer( queue, "qty > 3" );
		// m3 comes first because its priority is 8 against m1's 4; m2 has qty 2 and stays on the
		// queue.
		assertEquals( "m3", ( (TextMessage)consumer.receive( 500 ) ).getText() );
		assertEquals( "m1", ( (TextMessage)consumer.receive( 500 ) ).getText() );
		assertNull( consumer.receiveNoWait() );
		assertEquals( "m2", ( (TextMessage)session.createReceiver( queue,
			"kind IS NULL" ).receive( 500 ) ).getText() );
	}

	@Test public void badSelectorsAreRefusedWhenTheConsumerIsMade() throws Exception {
		for ( final String selector : new String[] { "NOT 5", "- 'x' > 1",
			"'a' + 1 = 2", "color = ", "color = 'red" } ) {
			try {
				session.createConsumer( queue, selector );
				fail( selector );
			} catch ( InvalidSelectorException expected ) {
			}
		}
	}
}
