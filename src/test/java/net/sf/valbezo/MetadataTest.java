/*
 * Tests that headers and properties of a message come back intact after a send and receive through
 * a queue directory. Further cases check that an expired message is set aside while a live one is
 * still delivered, and that the factory takes its transcoders from a named factory class and
 * rejects an unknown name.
 */
package net.sf.valbezo;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Collections;

import javax.jms.*;
import javax.resource.spi.InvalidPropertyException;

import net.sf.valbezo.destinations.TopicImpl;
import net.sf.valbezo.resource.spi.factories.QueueManagedConnectionFactoryImpl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetadataTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private QueueManagedConnectionFactoryImpl factory;
	private QueueConnection connection;
	private QueueSession session;
	private Queue queue;

	/**
	 * Each test gets a fresh temporary root, a non-transacted auto-acknowledge session and the
	 * queue meta; the connection is started here so receives can deliver.
	 */
	@Before public void connect() throws Exception {
		factory = new QueueManagedConnectionFactoryImpl();
		factory.setRoot( folder.getRoot().getPath() );
		connection = ( (QueueConnectionFactory)factory.createConnectionFactory() ).
			createQueueConnection();
		session = connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
		queue = session.createQueue( "meta" );
		connection.start();
	}

	/**
	 * Sends with persistent mode, priority 7 and the given time to live, then makes a new receiver
	 * and waits up to 500 ms; a null result means nothing arrived in time.
	 */
	private Message roundTrip( final Message message, final long timeToLive )
		throws JMSException {
		session.createSender( queue ).send( message, DeliveryMode.PERSISTENT, 7,
			timeToLive );
		return session.createReceiver( queue ).receive( 500 );
	}

	@Test public void headersAndPropertiesOfEveryTypeSurviveTheFileName()
		throws Exception {
		// One string with a dot, ampersand, equals sign, space and accented letter is used for
		// headers, a property name, a property value and reply-to names, so every field must carry
		// the same awkward characters.
		final String odd = "a.b&c= é";
		final Message sent = session.createMessage();
		sent.setJMSCorrelationID( odd );
		sent.setJMSType( odd );
		sent.setBooleanProperty( odd, true );
		sent.setByteProperty( "byte", (byte)-3 );
		sent.setShortProperty( "short", (short)300 );
		sent.setIntProperty( "int", -70000 );
		sent.setLongProperty( "long", Long.MIN_VALUE );
		sent.setFloatProperty( "float", 1.5f );
		sent.setDoubleProperty( "double", -2.25e100 );
		sent.setStringProperty( "string", odd );
		// The message goes out twice, with a queue and then a topic as reply-to, so both
		// destination kinds must decode back to equal objects.
		for ( final Destination replyTo : new Destination[] {
			session.createQueue( odd ), new TopicImpl( odd ) } ) {
			sent.setJMSReplyTo( replyTo );
			final Message got = roundTrip( sent, 60000 );
			assertEquals( odd, got.getJMSCorrelationID() );
			assertEquals( odd, got.getJMSType() );
			assertEquals( replyTo, got.getJMSReplyTo() );
			// Send sets expiration, message id and timestamp on the sent object, so equality shows
			// those values were carried through rather than regenerated.
			assertEquals( sent.getJMSExpiration(), got.getJMSExpiration() );
			assertEquals( sent.getJMSMessageID(), got.getJMSMessageID() );
			assertEquals( sent.getJMSTimestamp(), got.getJMSTimestamp() );
			assertEquals( 7, got.getJMSPriority() );
			assertEquals( queue, got.getJMSDestination() );
			// Equal name counts show no property was lost or added; the loop then checks each
			// value, and boxed values compare equal only as the same class, so byte, short, int
			// and float must keep their types.
			assertEquals( Collections.list( sent.getPropertyNames() ).size(),
				Collections.list( got.getPropertyNames() ).size() );
			for ( final Object name : Collections.list( sent.getPropertyNames() ) ) {
				assertEquals( sent.getObjectProperty( (String)name ),
					got.getObjectProperty( (String)name ) );
			}
		}
	}

	@Test public void anExpiredMessageIsMovedAsideAndALiveOneDelivered()
		throws Exception {
		// A time to live of 1 ms plus a 10 ms sleep makes the message expire before any receive.
		session.createSender( queue ).send( session.createTextMessage( "old" ),
			DeliveryMode.PERSISTENT, 4, 1 );
		Thread.sleep( 10 );
		assertNull( session.createReceiver( queue ).receiveNoWait() );
		// The expired file is moved into meta/expired instead of being delivered.
		assertEquals( 1, new File( folder.getRoot(), "meta/expired" ).list().length );
		assertEquals( "new", ( (TextMessage)roundTrip(
			session.createTextMessage( "new" ), 60000 ) ).getText() );
	}

	/**
	 * A transcoder factory whose transcoder prefixes every encoded name with custom, so the file
	 * name shows which transcoder wrote it.
	 */
	public static class Reversed implements
		net.sf.valbezo.messagetranscoders.MessageTranscoderFactory {
		public net.sf.valbezo.messagetranscoders.MessageTranscoder getMessageTranscoder(
			final Destination destination, final Configuration configuration ) {
			return new net.sf.valbezo.messagetranscoders.DefaultMessageTranscoder(
				configuration ) {
				public String encodeMetadata( final Message message ) throws JMSException {
					return "custom" + super.encodeMetadata( message );
				}
			};
		}
	}

	@Test public void theTranscoderFactoryIsTheNamedClass() throws Exception {
		factory.setMessageTranscoderFactory( Reversed.class.getName() );
		// A second connection built after the factory setting changed sends one message, whose
		// single file in meta/target must start with custom.
		final QueueConnection custom = ( (QueueConnectionFactory)factory.
			createConnectionFactory() ).createQueueConnection();
		custom.createQueueSession( false, Session.AUTO_ACKNOWLEDGE ).
			createSender( queue ).send( session.createTextMessage( "x" ) );
		assertTrue( new File( folder.getRoot(), "meta/target" ).list()[ 0 ].
			startsWith( "custom" ) );
		// An unresolvable class name makes createConnectionFactory fail with
		// InvalidPropertyException.
		factory.setMessageTranscoderFactory( "no.such.Factory" );
		try {
			factory.createConnectionFactory();
			fail();
		} catch ( InvalidPropertyException expected ) {
		}
	}
}
