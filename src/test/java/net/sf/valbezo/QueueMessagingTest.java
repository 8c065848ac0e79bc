/*
 * Tests queue messaging over a temporary directory root. Sending writes one file per message into
 * the queue's target folder, and receiving delivers highest priority first and oldest within a
 * priority, but only after the connection starts. Further cases check that each message type keeps
 * its body and properties, that a file dropped in by another program arrives as a text message,
 * and that the plain factory needs a root before it builds anything.
 */
package net.sf.valbezo;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.jms.*;
import javax.resource.spi.InvalidPropertyException;

import net.sf.valbezo.messagetranscoders.DefaultMessageTranscoder;
import net.sf.valbezo.resource.spi.factories.ManagedConnectionFactoryImpl;
import net.sf.valbezo.resource.spi.factories.QueueManagedConnectionFactoryImpl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueueMessagingTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private File root;
	private QueueConnection connection;
	private QueueSession session;
	private Queue queue;

	/**
	 * The connection is left stopped; tests that receive start it themselves.
	 */
	@Before public void connect() throws Exception {
		root = folder.getRoot();
		final QueueManagedConnectionFactoryImpl factory =
			new QueueManagedConnectionFactoryImpl();
		factory.setRoot( root.getPath() );
		connection = ( (QueueConnectionFactory)factory.createConnectionFactory() ).
			createQueueConnection();
		session = connection.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
		queue = session.createQueue( "orders" );
	}

	/**
	 * Lists a folder under the orders queue directory, sorted by name so the order is fixed.
	 */
	private String[] files( final String folderName ) {
		final String[] names = FileSystem.list( new File( root, "orders/" + folderName ) );
		Arrays.sort( names );
		return names;
	}

	@Test public void eachSendOverloadWritesOneFileNamedByItsMetadata() throws Exception {
		final QueueSender sender = session.createSender( queue );
		final TextMessage message = session.createTextMessage( "body" );
		sender.send( message );
		// The single file is named exactly as the default transcoder, built with a null
		// configuration, encodes the sent message.
		assertArrayEquals( new String[] { new DefaultMessageTranscoder( null ).
			encodeMetadata( message ) }, files( "target" ) );
		// Covers the remaining send overloads, including an unidentified producer given the queue
		// at send time; six sends give six files and leave none in temp.
		sender.send( message, DeliveryMode.PERSISTENT, 5, 0 );
		sender.send( (Destination)queue, message );
		sender.send( queue, message, DeliveryMode.PERSISTENT, 6, 0 );
		session.createProducer( null ).send( queue, message );
		session.createProducer( queue ).send( message, DeliveryMode.PERSISTENT, 7, 0 );
		assertEquals( 6, files( "target" ).length );
		assertEquals( 0, files( "temp" ).length );
		final File file = new File( root, "orders/target/" + files( "target" )[ 0 ] );
		// A length of 4, the bytes of body, shows the file holds just the text while the metadata
		// is kept in its name.
		assertEquals( 4, file.length() );
	}

	@Test public void receivesHighestPriorityThenOldestOnlyAfterStart() throws Exception {
		final QueueSender sender = session.createSender( queue );
		// Each body records the priority and how many files existed before the send, so p3-0,
		// p8-1, p3-2 and p8-3 name the send order.
		for ( final int priority : new int[] { 3, 8, 3, 8 } ) {
			sender.send( queue, session.createTextMessage( "p" + priority + "-" +
				files( "target" ).length ), DeliveryMode.PERSISTENT, priority, 0 );
		}
		final QueueReceiver receiver = session.createReceiver( queue );
		final MessageConsumer consumer = session.createConsumer( queue );
		// Before start, both the no-wait and the timed receive return null even though four files
		// wait.
		assertNull( receiver.receiveNoWait() );
		assertNull( consumer.receive( 150 ) );
		connection.start();
		// After start the two priority 8 messages come first in send order, then the two priority
		// 3 ones; alternating receivers shows both draw from one queue.
		assertEquals( "p8-1", ( (TextMessage)receiver.receive() ).getText() );
		assertEquals( "p8-3", ( (TextMessage)consumer.receive( 100 ) ).getText() );
		assertEquals( "p3-0", ( (TextMessage)receiver.receiveNoWait() ).getText() );
		assertEquals( "p3-2", ( (TextMessage)consumer.receive() ).getText() );
		// Every received file has moved from target to processed.
		assertEquals( 4, files( "processed" ).length );
		assertEquals( 0, files( "target" ).length );
		final long start = System.currentTimeMillis();
		// With the queue empty, a timed receive waits the full 300 ms before returning null.
		assertNull( consumer.receive( 300 ) );
		assertTrue( System.currentTimeMillis() - start >= 300 );
	}

	@Test public void allSixMessageTypesKeepBodyAndProperties() throws Exception {
		final BytesMessage bytes = session.createBytesMessage();
		bytes.writeInt( 42 );
		bytes.writeUTF( "bytes" );
		final MapMessage map = session.createMapMessage();
		map.setDouble( "d", 2.5 );
		map.setBytes( "b", new byte[] { 1 } );
		final StreamMessage stream = session.createStreamMessage();
		stream.writeLong( 7L );
		stream.writeString( "stream" );
		stream.writeChar( 'c' );
		final Message[] sent = { session.createMessage(), session.createTextMessage( "text" ),
			bytes, map, session.createObjectMessage( new int[] { 1, 2 } ), stream };
		final QueueSender sender = session.createSender( queue );
		for ( final Message message : sent ) {
			// The kind property records the implementation class name, so each received message
			// can be matched to what was sent.
			message.setStringProperty( "kind", message.getClass().getSimpleName() );
			sender.send( message );
		}
		connection.start();
		final QueueReceiver receiver = session.createReceiver( queue );
		final Message[] got = new Message[ sent.length ];
		// Messages are expected back in send order, since all were sent with the same default
		// priority.
		for ( int i = 0; i < sent.length; i++ ) {
			got[ i ] = receiver.receive( 1000 );
			assertEquals( sent[ i ].getClass(), got[ i ].getClass() );
			assertEquals( sent[ i ].getStringProperty( "kind" ),
				got[ i ].getStringProperty( "kind" ) );
		}
		assertEquals( "text", ( (TextMessage)got[ 1 ] ).getText() );
		// Bytes and stream bodies are read back in the order they were written.
		assertEquals( 42, ( (BytesMessage)got[ 2 ] ).readInt() );
		assertEquals( "bytes", ( (BytesMessage)got[ 2 ] ).readUTF() );
		assertEquals( 2.5, ( (MapMessage)got[ 3 ] ).getDouble( "d" ), 0 );
		assertArrayEquals( new int[] { 1, 2 },
			(int[])( (ObjectMessage)got[ 4 ] ).getObject() );
		assertEquals( 7L, ( (StreamMessage)got[ 5 ] ).readLong() );
		assertEquals( "stream", ( (StreamMessage)got[ 5 ] ).readString() );
		assertEquals( 'c', ( (StreamMessage)got[ 5 ] ).readChar() );
		assertEquals( 1, ( (MapMessage)got[ 3 ] ).getBytes( "b" )[ 0 ] );
	}

	@Test public void aFileFromAnotherProgramArrivesAsText() throws Exception {
		// The file is written straight into the target folder under a plain name, as another
		// program would.
		final File target = new File( root, "orders/target" );
		target.mkdirs();
		final FileOutputStream out = new FileOutputStream( new File( target, "notes.txt" ) );
		out.write( "a line of text".getBytes( "UTF-8" ) );
		out.close();
		connection.start();
		final TextMessage message =
			(TextMessage)session.createReceiver( queue ).receive( 1000 );
		assertEquals( "a line of text", message.getText() );
		// The message id is ID: followed by the file name.
		assertEquals( "ID:notes.txt", message.getJMSMessageID() );
	}

	@Test public void plainFactoryReachesQueuesAndNeedsARoot() throws Exception {
		final ManagedConnectionFactoryImpl factory = new ManagedConnectionFactoryImpl();
		// Without a root, createConnectionFactory fails with InvalidPropertyException.
		try {
			factory.createConnectionFactory();
			fail();
		} catch ( InvalidPropertyException expected ) {
		}
		factory.setRoot( root.getPath() );
		// With a root set, a plain Connection and Session reach the same queue through a producer
		// and a consumer.
		final Connection plain =
			( (ConnectionFactory)factory.createConnectionFactory() ).createConnection();
		final Session other = plain.createSession( false, Session.AUTO_ACKNOWLEDGE );
		other.createProducer( queue ).send( other.createTextMessage( "plain" ) );
		plain.start();
		assertEquals( "plain", ( (TextMessage)other.createConsumer( queue ).
			receive( 1000 ) ).getText() );
		plain.close();
	}
}
