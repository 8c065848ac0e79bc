/*
 * Checks MessageImpl's property conversions: widening and to or from strings is allowed, while
 * narrowing and unsupported types are refused. It also checks that map and stream message bodies
 * follow the same conversion table, and that reading back a serialized map body refuses a value of
 * a non-allowed class.
 */
package net.sf.valbezo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.util.Date;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

import org.junit.Test;

public class MessageImplTest {
	private interface Read { void run() throws JMSException; }

	/**
	 * Runs the read and fails the test unless it throws MessageFormatException.
	 */
	private static void refused( final Read read ) throws JMSException {
		try {
			read.run();
			fail( "no MessageFormatException" );
		} catch ( MessageFormatException expected ) {}
	}

	/**
	 * JUnit builds a new test instance for each test, so every test starts with an empty message.
	 */
	private final MessageImpl m = new MessageImpl( null );

	@Test public void allowedConversions() throws JMSException {
		m.setIntProperty( "i", 7 );
		m.setStringProperty( "s", "12" );
		m.setByteProperty( "b", (byte)3 );
		m.setFloatProperty( "f", 1.5f );
		m.setBooleanProperty( "t", true );
		m.setStringProperty( "u", "true" );
		// Widening int to long, any number to string, a string parsed to int, byte to short or
		// long, float to double, and boolean to and from string are all allowed.
		assertEquals( 7L, m.getLongProperty( "i" ) );
		assertEquals( "7", m.getStringProperty( "i" ) );
		assertEquals( 12, m.getIntProperty( "s" ) );
		assertEquals( 3, m.getShortProperty( "b" ) );
		assertEquals( 3L, m.getLongProperty( "b" ) );
		assertEquals( 1.5, m.getDoubleProperty( "f" ), 0 );
		assertEquals( "true", m.getStringProperty( "t" ) );
		assertEquals( true, m.getBooleanProperty( "u" ) );
	}

	@Test public void forbiddenConversions() throws JMSException {
		m.setLongProperty( "l", 1 );
		m.setDoubleProperty( "d", 1 );
		m.setBooleanProperty( "t", true );
		// Narrowing long to int or double to float, and boolean to int, are refused; a Character
		// is not an accepted property value.
		refused( () -> m.getIntProperty( "l" ) );
		refused( () -> m.getFloatProperty( "d" ) );
		refused( () -> m.getIntProperty( "t" ) );
		refused( () -> m.setObjectProperty( "c", 'c' ) );
	}

	/**
	 * A string that does not parse gives NumberFormatException rather than MessageFormatException.
	 */
	@Test( expected = NumberFormatException.class ) public void badString() throws JMSException {
		m.setStringProperty( "s", "x" );
		m.getIntProperty( "s" );
	}

	/**
	 * A missing property reads as null: false for boolean, null for string and object, and
	 * NumberFormatException for int.
	 */
	@Test public void missingProperty() throws JMSException {
		assertFalse( m.getBooleanProperty( "none" ) );
		assertNull( m.getStringProperty( "none" ) );
		assertNull( m.getObjectProperty( "none" ) );
		try {
			m.getIntProperty( "none" );
			fail( "no NumberFormatException" );
		} catch ( NumberFormatException expected ) {}
	}

	@Test public void mapAndStreamUseTheSameTable() throws JMSException {
		final MapMessageImpl map = new MapMessageImpl( null );
		map.setInt( "i", 7 );
		map.setString( "s", "12" );
		assertEquals( 7L, map.getLong( "i" ) );
		assertEquals( 12, map.getInt( "s" ) );
		// int to short is narrowing, so it is refused.
		refused( () -> map.getShort( "i" ) );
		final StreamMessageImpl stream = new StreamMessageImpl( null );
		stream.writeLong( 1 );
		stream.writeByte( (byte)2 );
		stream.reset();
		// The refused readInt does not move past the long, so the next read still gets it, as the
		// string "1".
		refused( () -> stream.readInt() );
		assertEquals( "1", stream.readString() );
		assertEquals( 2, stream.readInt() );
	}

	@Test( expected = InvalidClassException.class ) public void mapBodyHoldsOnlyValues()
		throws Exception {
		final HashMap<String, Object> body = new HashMap<>();
		body.put( "d", new Date() );
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The map body holds a Date, so readBody throws InvalidClassException.
		MessageImpl.serialize( body, out );
		new MapMessageImpl( null ).readBody( new ByteArrayInputStream( out.toByteArray() ) );
	}
}
