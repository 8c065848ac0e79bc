package net.sf.valbezo.messagetranscoders;

import javax.jms.Destination;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.LogHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A <code>MessageTranscoderFactory</code> implementation that provides
 * a new <code>DefaultMessageTranscoder</code> instance for each call.
 */
public class DefaultMessageTranscoderFactory implements MessageTranscoderFactory {
	
	/** The log. */
	private static final Log log = LogFactory.getLog(DefaultMessageTranscoderFactory.class);
	
	/* @see net.sf.valbezo.messagetranscoders.MessageTranscoderFactory#getMessageTranscoder(Destination, Configuration) */
	public MessageTranscoder getMessageTranscoder(final Destination destination,
		final Configuration configuration) {
		
		LogHelper.logMethod(log, toObjectString(),
			new StringBuffer().
				append("getMessageTranscoder(), destination = ").
				append(destination).
				append(", configuration = ").
				append(configuration).
				toString());
		return new DefaultMessageTranscoder(configuration);
	}
	
	/**
	 * Returns a String for ValbeZo's log, which represents the
	 * <code>DefaultMessageTranscoderFactory</code>'s <code>Object</code>
	 * attributes while bypassing <code>toString()</code> overrides of any
	 * derived classes.
	 * 
	 * @return String that will also be returned by <code>super.toString()</code>
	 */
	protected final String toObjectString() {
		return super.toString();
	}
}
