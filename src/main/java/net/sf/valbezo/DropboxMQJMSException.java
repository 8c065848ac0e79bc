/*
 * Wraps any exception as a JMSException carrying its message, as both linked exception and cause.
 */
package net.sf.valbezo;

import javax.jms.JMSException;

public class DropboxMQJMSException extends JMSException {
	private static final long serialVersionUID = 1L;

	public DropboxMQJMSException( final Exception cause ) {
		super( cause.getMessage() );
		setLinkedException( cause );
		initCause( cause );
	}
}
