/*
 * Keeps the body of a map message in a HashMap from name to value. The getters apply MessageImpl's
 * JMS conversions to the stored value, and writeBody and readBody serialize the whole map with
 * MessageImpl's helpers.
 */
package net.sf.valbezo.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;

import net.sf.valbezo.sessions.SessionImpl;

public class MapMessageImpl extends MessageImpl implements MapMessage {
	/**
	 * Not final, because readBody replaces the whole map with the deserialized one.
	 */
	private HashMap<String, Object> map = new HashMap<>();

	public MapMessageImpl( final SessionImpl session ) { super( session ); }

	/**
	 * A missing name gives null, so each conversion handles null as shown in MessageImpl.
	 */
	public boolean getBoolean( final String name ) throws JMSException { return toBoolean( map.get( name ) ); }
	public byte getByte( final String name ) throws JMSException { return toByte( map.get( name ) ); }
	public short getShort( final String name ) throws JMSException { return toShort( map.get( name ) ); }
	public char getChar( final String name ) throws JMSException { return toChar( map.get( name ) ); }
	public int getInt( final String name ) throws JMSException { return toInt( map.get( name ) ); }
	public long getLong( final String name ) throws JMSException { return toLong( map.get( name ) ); }
	public float getFloat( final String name ) throws JMSException { return toFloat( map.get( name ) ); }
	public double getDouble( final String name ) throws JMSException { return toDouble( map.get( name ) ); }
	public String getString( final String name ) throws JMSException { return toString( map.get( name ) ); }
	/**
	 * Only a stored byte[] or null is returned; any other value throws MessageFormatException.
	 */
	public byte[] getBytes( final String name ) throws JMSException { return as( map.get( name ), byte[].class ); }
	public Object getObject( final String name ) { return map.get( name ); }
	public Enumeration getMapNames() { return Collections.enumeration( map.keySet() ); }
	public boolean itemExists( final String name ) { return map.containsKey( name ); }

	public void setBoolean( final String name, final boolean value ) { map.put( name, value ); }
	public void setByte( final String name, final byte value ) { map.put( name, value ); }
	public void setShort( final String name, final short value ) { map.put( name, value ); }
	public void setChar( final String name, final char value ) { map.put( name, value ); }
	public void setInt( final String name, final int value ) { map.put( name, value ); }
	public void setLong( final String name, final long value ) { map.put( name, value ); }
	public void setFloat( final String name, final float value ) { map.put( name, value ); }
	public void setDouble( final String name, final double value ) { map.put( name, value ); }
	public void setString( final String name, final String value ) { map.put( name, value ); }
	public void setBytes( final String name, final byte[] value ) { map.put( name, value ); }
	public void setBytes( final String name, final byte[] value, final int offset, final int length ) {
		// Only length bytes from offset are copied, so later changes to the caller's array do not
		// reach the message.
		map.put( name, Arrays.copyOfRange( value, offset, offset + length ) );
	}
	public void setObject( final String name, final Object value ) throws JMSException {
		// checked with body true also admits Character and byte[], which properties reject.
		map.put( name, checked( value, true ) );
	}

	public void clearBody() { map.clear(); }

	public void writeBody( final OutputStream out ) throws IOException { serialize( map, out ); }

	@SuppressWarnings( "unchecked" )
	public void readBody( final InputStream in ) throws IOException, JMSException {
		// deserialize with anyClass false resolves only the listed value classes, so a file naming
		// any other class fails with InvalidClassException.
		map = (HashMap<String, Object>)deserialize( in, false );
	}
}
