/*
 * Holds the JMS headers and a property map for a message, with an empty body that subclasses
 * replace. Static helpers shared with the map and stream bodies convert stored values by the JMS
 * conversion rules and check what may be stored. serialize and deserialize write and read a body
 * with Java serialization. deserialize resolves only the listed value classes unless the caller
 * asks for any class.
 */
package net.sf.valbezo.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;

import net.sf.valbezo.sessions.SessionImpl;

public class MessageImpl implements Message {
	private final SessionImpl session;
	private final Map<String, Object> properties = new HashMap<>();
	/**
	 * Tie-breaker in Dropbox ordering after priority and timestamp; it is set through setSequence.
	 */
	private int sequence;
	private String messageID, correlationID, type;
	private long timestamp, expiration;
	private Destination replyTo, destination;
	/**
	 * New messages default to persistent delivery at the JMS default priority.
	 */
	private int deliveryMode = DeliveryMode.PERSISTENT, priority = Message.DEFAULT_PRIORITY;
	private boolean redelivered;

	public MessageImpl( final SessionImpl session ) { this.session = session; }

	public void setSequence( final int sequence ) { this.sequence = sequence; }
	public int getSequence() { return sequence; }

	public void writeBody( final OutputStream out ) throws IOException, JMSException {}
	public void readBody( final InputStream in ) throws IOException, JMSException {}

	public String getJMSMessageID() { return messageID; }
	public void setJMSMessageID( final String messageID ) { this.messageID = messageID; }
	public long getJMSTimestamp() { return timestamp; }
	public void setJMSTimestamp( final long timestamp ) { this.timestamp = timestamp; }
	// No native correlation ID: JMS lets these two throw UnsupportedOperationException
	public byte[] getJMSCorrelationIDAsBytes() { throw new UnsupportedOperationException(); }
	public void setJMSCorrelationIDAsBytes( final byte[] id ) { throw new UnsupportedOperationException(); }
	public void setJMSCorrelationID( final String correlationID ) { this.correlationID = correlationID; }
	public String getJMSCorrelationID() { return correlationID; }
	public Destination getJMSReplyTo() { return replyTo; }
	public void setJMSReplyTo( final Destination replyTo ) { this.replyTo = replyTo; }
	public Destination getJMSDestination() { return destination; }
	public void setJMSDestination( final Destination destination ) { this.destination = destination; }
	public int getJMSDeliveryMode() { return deliveryMode; }
	public void setJMSDeliveryMode( final int deliveryMode ) { this.deliveryMode = deliveryMode; }
	public boolean getJMSRedelivered() { return redelivered; }
	public void setJMSRedelivered( final boolean redelivered ) { this.redelivered = redelivered; }
	public String getJMSType() { return type; }
	public void setJMSType( final String type ) { this.type = type; }
	public long getJMSExpiration() { return expiration; }
	public void setJMSExpiration( final long expiration ) { this.expiration = expiration; }
	public int getJMSPriority() { return priority; }
	public void setJMSPriority( final int priority ) { this.priority = priority; }

	public void clearProperties() { properties.clear(); }
	public boolean propertyExists( final String name ) { return properties.containsKey( name ); }
	public Enumeration getPropertyNames() { return Collections.enumeration( properties.keySet() ); }

	public boolean getBooleanProperty( final String name ) throws JMSException { return toBoolean( properties.get( name ) ); }
	public byte getByteProperty( final String name ) throws JMSException { return toByte( properties.get( name ) ); }
	public short getShortProperty( final String name ) throws JMSException { return toShort( properties.get( name ) ); }
	public int getIntProperty( final String name ) throws JMSException { return toInt( properties.get( name ) ); }
	public long getLongProperty( final String name ) throws JMSException { return toLong( properties.get( name ) ); }
	public float getFloatProperty( final String name ) throws JMSException { return toFloat( properties.get( name ) ); }
	public double getDoubleProperty( final String name ) throws JMSException { return toDouble( properties.get( name ) ); }
	public String getStringProperty( final String name ) throws JMSException { return toString( properties.get( name ) ); }
	public Object getObjectProperty( final String name ) { return properties.get( name ); }

	public void setBooleanProperty( final String name, final boolean value ) { properties.put( name, value ); }
	public void setByteProperty( final String name, final byte value ) { properties.put( name, value ); }
	public void setShortProperty( final String name, final short value ) { properties.put( name, value ); }
	public void setIntProperty( final String name, final int value ) { properties.put( name, value ); }
	public void setLongProperty( final String name, final long value ) { properties.put( name, value ); }
	public void setFloatProperty( final String name, final float value ) { properties.put( name, value ); }
	public void setDoubleProperty( final String name, final double value ) { properties.put( name, value ); }
	public void setStringProperty( final String name, final String value ) { properties.put( name, value ); }
	public void setObjectProperty( final String name, final Object value ) throws JMSException {
		properties.put( name, checked( value, false ) );
	}

	/**
	 * A message built without a session ignores acknowledge.
	 */
	public void acknowledge() throws JMSException { if ( session != null ) session.acknowledge(); }

	public void clearBody() {}

	// Conversions of the JMS 1.1 table; null converts as the wrapper's valueOf( null ) would.
	public static boolean toBoolean( final Object v ) throws MessageFormatException {
		// A null value passes as(), and Boolean.parseBoolean(null) gives false.
		return v instanceof Boolean ? (Boolean)v : Boolean.parseBoolean( as( v, String.class ) );
	}

	public static byte toByte( final Object v ) throws MessageFormatException {
		return v instanceof Byte ? (Byte)v : Byte.parseByte( as( v, String.class ) );
	}

	// Widening: byte -> short -> int -> long, float -> double
	public static short toShort( final Object v ) throws MessageFormatException {
		// A Byte falls through to toByte and widens to short; a Double or any other type throws in
		// toByte via as(). Example: toLong on Integer 7 goes to toInt and returns 7.
		return v instanceof Short ? (Short)v : v instanceof String ? Short.parseShort( (String)v ) : toByte( v );
	}

	public static int toInt( final Object v ) throws MessageFormatException {
		return v instanceof Integer ? (Integer)v : v instanceof String ? Integer.parseInt( (String)v ) : toShort( v );
	}

	public static long toLong( final Object v ) throws MessageFormatException {
		return v instanceof Long ? (Long)v : v instanceof String ? Long.parseLong( (String)v ) : toInt( v );
	}

	public static float toFloat( final Object v ) throws MessageFormatException {
		return v instanceof Float ? (Float)v : Float.parseFloat( as( v, String.class ) );
	}

	public static double toDouble( final Object v ) throws MessageFormatException {
		return v instanceof Double ? (Double)v : v instanceof String ? Double.parseDouble( (String)v ) : toFloat( v );
	}

	public static String toString( final Object v ) throws MessageFormatException {
		if ( v instanceof byte[] ) throw fail( v );
		// A byte[] throws first, and every other non-null value uses its own toString.
		return v == null ? null : v.toString();
	}

	// Character only; null: NullPointerException, as JMS says
	public static char toChar( final Object v ) throws MessageFormatException { return as( v, Character.class ); }

	static <T> T as( final Object v, final Class<T> type ) throws MessageFormatException {
		// type.cast(null) returns null, so null passes whatever type is asked for.
		if ( v == null || type.isInstance( v ) ) return type.cast( v );
		throw fail( v );
	}

	static MessageFormatException fail( final Object v ) {
		// Callers reach this only with a non-null v, since as() and checked() return on null first
		// and toString throws only for byte[].
		return new MessageFormatException( "Cannot convert " + v.getClass().getName() );
	}

	// A property value (body: also Character and byte[]) or MessageFormatException
	static Object checked( final Object v, final boolean body ) throws MessageFormatException {
		// Properties take null, Boolean, the numeric wrappers and String; a body value may also be
		// Character or byte[].
		if ( v == null || v instanceof Boolean || v instanceof Byte || v instanceof Short ||
			v instanceof Integer || v instanceof Long || v instanceof Float || v instanceof Double ||
			v instanceof String || body && ( v instanceof Character || v instanceof byte[] ) ) return v;
		throw fail( v );
	}

	static void copy( final InputStream in, final OutputStream out ) throws IOException {
		final byte[] buffer = new byte[8192];
		// Copies until read returns -1 and closes neither stream.
		for ( int n; ( n = in.read( buffer ) ) != -1; ) out.write( buffer, 0, n );
	}

	static void serialize( final Object o, final OutputStream out ) throws IOException {
		// Flushes but does not close, so the caller still owns and closes out, as Dropbox.send
		// does.
		final ObjectOutputStream objects = new ObjectOutputStream( out );
		objects.writeObject( o );
		objects.flush();
	}

	// The classes a map or stream message body holds
	private static final List<String> VALUES = Arrays.asList( "java.util.HashMap",
		"java.util.ArrayList", "java.lang.Boolean", "java.lang.Number", "java.lang.Byte",
		"java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
		"java.lang.Double", "java.lang.Character", "[B" );

	/**
	 * String is absent from VALUES because serialization writes Strings without calling
	 * resolveClass. java.lang.Number is listed because the wrappers' descriptors include their
	 * superclass, and "[B" is the JVM name for byte[].
	 */
	static Object deserialize( final InputStream in, final boolean anyClass )
		throws IOException, JMSException {
		try {
			return new ObjectInputStream( in ) {
				@Override
				protected Class<?> resolveClass( final ObjectStreamClass desc )
					throws IOException, ClassNotFoundException {
					// resolveClass runs for each class descriptor in the stream, so one class
					// outside the list stops the whole read.
					if ( anyClass || VALUES.contains( desc.getName() ) ) {
						return super.resolveClass( desc );
					}
					// InvalidClassException is an IOException, so it reaches the caller as
					// IOException rather than MessageFormatException.
					throw new InvalidClassException( desc.getName(), "not a message value" );
				}
			}.readObject();
		} catch ( ClassNotFoundException e ) {
			// Only a listed or allowed class that the classpath lacks ends up here.
			throw new MessageFormatException( e.toString() );
		}
	}
}
