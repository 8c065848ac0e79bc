/*
 * Keeps the body as a String and stores it as UTF-8 bytes. writeBody writes nothing for a null
 * text, and readBody decodes the whole stream, so a stored null comes back as an empty string.
 */
package net.sf.valbezo.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.TextMessage;

import net.sf.valbezo.sessions.SessionImpl;

public class TextMessageImpl extends MessageImpl implements TextMessage {
	private String text;

	public TextMessageImpl( final SessionImpl session ) { super( session ); }

	public void setText( final String text ) { this.text = text; }
	public String getText() { return text; }
	public void clearBody() { text = null; }

	public void writeBody( final OutputStream out ) throws IOException {
		if ( text != null ) out.write( text.getBytes( "UTF-8" ) );
	}

	public void readBody( final InputStream in ) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copy( in, bytes );
		text = bytes.toString( "UTF-8" );
	}
}
