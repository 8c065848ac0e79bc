/*
 * Stores the body of a stream message as a list of values read in write order. position marks the
 * next element, and offset tracks partial reads of a byte[] element. Each typed read converts with
 * MessageImpl's rules and advances only on success. readBody and clearBody reset both counters.
 */
package net.sf.valbezo.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.StreamMessage;

import net.sf.valbezo.sessions.SessionImpl;

public class StreamMessageImpl extends MessageImpl implements StreamMessage {
	private ArrayList<Object> list = new ArrayList<>();
	/**
	 * Index of the next element to read; it equals list.size() at the end of the stream.
	 */
	private int position;
	private int offset; // bytes already read from a byte[] element

	public StreamMessageImpl( final SessionImpl session ) { super( session ); }

	// The element at the read position; a read that fails stays on it, as JMS says
	private Object next() throws MessageEOFException {
		if ( position >= list.size() ) throw new MessageEOFException( "End of stream" );
		return list.get( position );
	}

	/**
	 * step runs only after the conversion has returned, so a throw leaves position where it was.
	 */
	private <T> T step( final T value ) { position++; return value; }

	public boolean readBoolean() throws JMSException { return step( toBoolean( next() ) ); }
	public byte readByte() throws JMSException { return step( toByte( next() ) ); }
	public short readShort() throws JMSException { return step( toShort( next() ) ); }
	public char readChar() throws JMSException { return step( toChar( next() ) ); }
	public int readInt() throws JMSException { return step( toInt( next() ) ); }
	public long readLong() throws JMSException { return step( toLong( next() ) ); }
	public float readFloat() throws JMSException { return step( toFloat( next() ) ); }
	public double readDouble() throws JMSException { return step( toDouble( next() ) ); }
	public String readString() throws JMSException { return step( toString( next() ) ); }
	public Object readObject() throws JMSException { return step( next() ); }

	// Successive calls read a byte[] element; one that returns less than value.length ends it
	public int readBytes( final byte[] value ) throws JMSException {
		final byte[] bytes = as( next(), byte[].class );
		// A null element, or one already read to its end, gives -1. Example: a 10-byte element
		// read with a 4-byte buffer returns 4, 4, then 2.
		final int n = bytes == null || offset >= bytes.length ? -1 : Math.min( value.length, bytes.length - offset );
		if ( n > 0 ) System.arraycopy( bytes, offset, value, 0, n );
		// A short read, including -1, moves to the next element. An element of exactly 8 bytes
		// with a 4-byte buffer returns 4 and 4, and a third call then returns -1.
		if ( n < value.length ) {
			position++;
			offset = 0;
		} else offset += n;
		return n;
	}

	public void writeBoolean( final boolean value ) { list.add( value ); }
	public void writeByte( final byte value ) { list.add( value ); }
	public void writeShort( final short value ) { list.add( value ); }
	public void writeChar( final char value ) { list.add( value ); }
	public void writeInt( final int value ) { list.add( value ); }
	public void writeLong( final long value ) { list.add( value ); }
	public void writeFloat( final float value ) { list.add( value ); }
	public void writeDouble( final double value ) { list.add( value ); }
	public void writeString( final String value ) { list.add( value ); }
	/**
	 * Cloned so later changes to the caller's array do not alter the stored element.
	 */
	public void writeBytes( final byte[] value ) { list.add( value.clone() ); }
	public void writeBytes( final byte[] value, final int offset, final int length ) {
		list.add( Arrays.copyOfRange( value, offset, offset + length ) );
	}
	public void writeObject( final Object value ) throws JMSException { list.add( checked( value, true ) ); }

	public void reset() {
		position = 0;
		offset = 0;
	}

	public void clearBody() {
		list.clear();
		reset();
	}

	public void writeBody( final OutputStream out ) throws IOException { serialize( list, out ); }

	@SuppressWarnings( "unchecked" )
	public void readBody( final InputStream in ) throws IOException, JMSException {
		list = (ArrayList<Object>)deserialize( in, false );
		// Reset so that reading starts at the first element of the loaded list.
		reset();
	}
}
