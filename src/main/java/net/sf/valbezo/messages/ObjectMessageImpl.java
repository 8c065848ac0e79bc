/*
 * Carries one Serializable object as the body and writes and reads it with Java serialization.
 */
package net.sf.valbezo.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import net.sf.valbezo.sessions.SessionImpl;

public class ObjectMessageImpl extends MessageImpl implements ObjectMessage {
	private Serializable object;

	public ObjectMessageImpl( final SessionImpl session ) { super( session ); }

	public void setObject( final Serializable object ) { this.object = object; }
	public Serializable getObject() { return object; }
	public void clearBody() { object = null; }

	public void writeBody( final OutputStream out ) throws IOException { serialize( object, out ); }
	public void readBody( final InputStream in ) throws IOException, JMSException {
		// anyClass true lets any class named in the file be resolved, so the listed-value check
		// does not apply here.
		object = (Serializable)deserialize( in, true );
	}
}
