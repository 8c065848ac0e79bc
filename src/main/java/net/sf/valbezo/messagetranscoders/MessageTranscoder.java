package net.sf.valbezo.messagetranscoders;

import java.io.File;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;

import net.sf.valbezo.sessions.SessionImpl;

/**
 * Encodes a message's metadata into a file name and decodes it back.
 */
public interface MessageTranscoder {
	String encodeMetadata( Message message ) throws JMSException;

	Message decodeMetadata( SessionImpl session, File messageFile,
		String originalFilename, boolean priorityAndSelectorOnly,
		String messageSelector ) throws IOException;
}
