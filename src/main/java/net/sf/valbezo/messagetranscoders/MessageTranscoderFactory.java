package net.sf.valbezo.messagetranscoders;

import javax.jms.Destination;

import net.sf.valbezo.Configuration;

/**
 * Gives the dropboxes of a destination their transcoder.
 */
public interface MessageTranscoderFactory {
	MessageTranscoder getMessageTranscoder( Destination destination,
		Configuration configuration );
}
