/*
 * Holds a bytes-message body in one growing buffer. Typed writes go through writeObject into a
 * DataOutputStream over that buffer. Reads go through a DataInputStream over a copy taken at the
 * last reset, so writing and reading are separate phases. Every read passes through one helper
 * that turns stream failures into JMS exceptions. writeBody and readBody move the raw buffer to
 * and from a stream.
 */
package net.sf.valbezo.messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;

import net.sf.valbezo.sessions.SessionImpl;

public class BytesMessageImpl extends MessageImpl implements BytesMessage {
	/**
	 * A read step that may throw IOException, so one helper can convert its failures.
	 */
	private interface Read<T> { T run() throws IOException; }

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream( bytes );
	/**
	 * Reads a copy, so bytes written after the last reset stay unseen until reset is called again.
	 */
	private DataInputStream in;

	public BytesMessageImpl( final SessionImpl session ) {
		super( session );
		// Gives in an empty copy at once, so a read before any write ends the message instead of
		// meeting a null stream.
		reset();
	}

	/**
	 * EOFException, thrown when a typed read runs out of bytes, becomes MessageEOFException; any
	 * other IOException becomes a JMSException with its text.
	 */
	private static <T> T read( final Read<T> read ) throws JMSException {
		try {
			return read.run();
		} catch ( EOFException e ) {
			throw new MessageEOFException( "End of message" );
		} catch ( IOException e ) {
			throw new JMSException( e.toString() );
		}
	}

	/**
	 * Counts every byte written since the last clear, whatever has been read; writeInt then
	 * writeShort gives 6.
	 */
	public long getBodyLength() { return bytes.size(); }
	public boolean readBoolean() throws JMSException { return read( in::readBoolean ); }
	public byte readByte() throws JMSException { return read( in::readByte ); }
	public int readUnsignedByte() throws JMSException { return read( in::readUnsignedByte ); }
	public short readShort() throws JMSException { return read( in::readShort ); }
	public int readUnsignedShort() throws JMSException { return read( in::readUnsignedShort ); }
	public char readChar() throws JMSException { return read( in::readChar ); }
	public int readInt() throws JMSException { return read( in::readInt ); }
	public long readLong() throws JMSException { return read( in::readLong ); }
	public float readFloat() throws JMSException { return read( in::readFloat ); }
	public double readDouble() throws JMSException { return read( in::readDouble ); }
	public String readUTF() throws JMSException { return read( in::readUTF ); }
	public int readBytes( final byte[] value ) throws JMSException { return readBytes( value, value.length ); }
	/**
	 * DataInputStream.read returns -1 at the end instead of throwing, so this gives -1 past the
	 * end and fewer than length bytes near it.
	 */
	public int readBytes( final byte[] value, final int length ) throws JMSException {
		return read( () -> in.read( value, 0, length ) );
	}

	public void writeBoolean( final boolean value ) throws JMSException { writeObject( value ); }
	public void writeByte( final byte value ) throws JMSException { writeObject( value ); }
	public void writeShort( final short value ) throws JMSException { writeObject( value ); }
	public void writeChar( final char value ) throws JMSException { writeObject( value ); }
	public void writeInt( final int value ) throws JMSException { writeObject( value ); }
	public void writeLong( final long value ) throws JMSException { writeObject( value ); }
	public void writeFloat( final float value ) throws JMSException { writeObject( value ); }
	public void writeDouble( final double value ) throws JMSException { writeObject( value ); }
	public void writeUTF( final String value ) throws JMSException { writeObject( value ); }
	/**
	 * Written straight to the buffer, bypassing out; out keeps no buffer of its own, so mixing
	 * with typed writes keeps byte order.
	 */
	public void writeBytes( final byte[] value ) { bytes.write( value, 0, value.length ); }
	public void writeBytes( final byte[] value, final int offset, final int length ) {
		bytes.write( value, offset, length );
	}

	// The typed writes come here: out writes straight into bytes
	public void writeObject( final Object value ) throws JMSException {
		// Only the listed wrapper types, String and byte[] are accepted; null gives
		// NullPointerException, and any other type throws what fail returns.
		try {
			if ( value instanceof Boolean ) out.writeBoolean( (Boolean)value );
			else if ( value instanceof Byte ) out.writeByte( (Byte)value );
			else if ( value instanceof Short ) out.writeShort( (Short)value );
			else if ( value instanceof Character ) out.writeChar( (Character)value );
			else if ( value instanceof Integer ) out.writeInt( (Integer)value );
			else if ( value instanceof Long ) out.writeLong( (Long)value );
			else if ( value instanceof Float ) out.writeFloat( (Float)value );
			else if ( value instanceof Double ) out.writeDouble( (Double)value );
			else if ( value instanceof String ) out.writeUTF( (String)value );
			else if ( value instanceof byte[] ) writeBytes( (byte[])value );
			else if ( value == null ) throw new NullPointerException();
			else throw fail( value );
		} catch ( IOException e ) {
			// Raised for instance when writeUTF meets a string whose encoding exceeds 65535 bytes.
			throw new JMSException( e.toString() );
		}
	}

	/**
	 * Copies the whole buffer, so reading restarts at the first byte.
	 */
	public void reset() { in = new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ); }

	public void clearBody() {
		// Without the reset, in would still read the old body.
		bytes.reset();
		reset();
	}

	public void writeBody( final OutputStream out ) throws IOException { bytes.writeTo( out ); }

	public void readBody( final InputStream in ) throws IOException {
		// Replaces, not appends: the old body is dropped before the stream is copied in, and reset
		// makes reads start at the new first byte.
		bytes.reset();
		copy( in, bytes );
		reset();
	}
}
