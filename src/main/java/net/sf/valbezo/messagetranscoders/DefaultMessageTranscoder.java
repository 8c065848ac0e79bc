package net.sf.valbezo.messagetranscoders;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import net.sf.valbezo.Configuration;
import net.sf.valbezo.DropboxMQJMSException;
import net.sf.valbezo.LogHelper;
import net.sf.valbezo.destinations.QueueImpl;
import net.sf.valbezo.destinations.TopicImpl;
import net.sf.valbezo.messages.MessageImpl;
import net.sf.valbezo.sessions.SessionImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A <code>MessageTranscoder</code> that encodes and decodes JMS message
 * metadata to and from a dot-separated message filename.
 * 
 * <h4>Message Metadata Format</h4>
 * 
 * The metadata is encoded in the following format:
 * <br>
 * <code>JMS Priority . JMS Message ID . Message Class
 *	( . JMS Expiration ( . JMS Correlation ID ( . JMS Reply-To
 *	( . JMS Type ( . JMS Properties )? )? )? )? )?</code>
 * <br>
 * Trailing fields are only written if they, or any later field, have a
 * value.  Correlation ID, Reply-To and Type are UTF-8 url-encoded, with all
 * periods encoded to &quot;%&#50;E&quot;.
 * <p>
 * <code>JMS Message ID</code> is stored without its &quot;ID:&quot; prefix.
 * <p>
 * <code>Message Class</code> is one of M (Message), B (BytesMessage),
 * P (MapMessage), O (ObjectMessage), S (StreamMessage) or T (TextMessage).
 * <p>
 * <code>JMS Reply-To</code> is Q (queue) or T (topic) followed by the
 * destination name.
 * <p>
 * <code>JMS Properties</code> are stored as
 * <code>URLencoded_Property_name Type = URLencoded_Property_value</code>,
 * separated by ampersands.  <code>Type</code> is encoded as letters:
 * 
 * <ul>
 * <li>B - Boolean
 * <li>Y - Byte
 * <li>H - Short
 * <li>I - Integer
 * <li>L - Long
 * <li>F - Float
 * <li>D - Double
 * <li>S - String
 * </ul>
 */
public class DefaultMessageTranscoder implements MessageTranscoder {
	
	/** The log. */
	private static final Log log = LogFactory.getLog(DefaultMessageTranscoder.class);
	
	/** An indication of the message ID prefix. */
	public static final String MESSAGE_ID_PREFIX = "ID:";
	
	/** An indication that the value being transferred is a Boolean. */
	public static final char BOOLEAN_TYPE = 'B';
	
	/** An indication that the value being transferred is a Byte. */
	public static final char BYTE_TYPE = 'Y';
	
	/** An indication that the value being transferred is a Short. */
	public static final char SHORT_TYPE = 'H';
	
	/** An indication that the value being transferred is an Integer. */
	public static final char INTEGER_TYPE = 'I';
	
	/** An indication that the value being transferred is a Long. */
	public static final char LONG_TYPE = 'L';
	
	/** An indication that the value being transferred is a Float. */
	public static final char FLOAT_TYPE = 'F';
	
	/** An indication that the value being transferred is a Double. */
	public static final char DOUBLE_TYPE = 'D';
	
	/** An indication that the value being transferred is a String. */
	public static final char STRING_TYPE = 'S';
	
	/** An identification of the separator between dot-separated segments */
	public static final String FIELD_SEPARATOR = ".";
	
	/** An identification of the separator between properties */
	public static final String PROPERTY_SEPARATOR = "&";
	
	/** An identification of the separator between property name/type and value */
	public static final String EQUALS_SEPARATOR = "=";
	
	/** An identification of the base (Message) message type. */
	public static final String MESSAGE_CLASS = "M";
	
	/** An identification of the BytesMessage message type. */
	public static final String BYTES_MESSAGE_CLASS = "B";
	
	/** An identification of the MapMessage message type. */
	public static final String MAP_MESSAGE_CLASS = "P";
	
	/** An identification of the ObjectMessage message type. */
	public static final String OBJECT_MESSAGE_CLASS = "O";
	
	/** An identification of the StreamMessage message type. */
	public static final String STREAM_MESSAGE_CLASS = "S";
	
	/** An identification of the TextMessage message type. */
	public static final String TEXT_MESSAGE_CLASS = "T";
	
	/** An indication that a <code>Destination</code> is a <code>Queue</code>. */
	public static final char QUEUE_DESTINATION_CLASS = 'Q';
	
	/** An indication that a <code>Destination</code> is a <code>Topic</code>. */
	public static final char TOPIC_DESTINATION_CLASS = 'T';
	
	/**
	 * Constructor.
	 * 
	 * @param configuration Configuration data for the transcoder
	 */
	public DefaultMessageTranscoder(final Configuration configuration) {
		// Nothing to do
	}
	
	////////////////////////////////////////////////////
	// Data Transcoding ////////////////////////////////
	////////////////////////////////////////////////////
	
	/**
	 * Encode a string into a valid URL chunk for use in a filename.
	 *
	 * @param in The raw data
	 * 
	 * @return URL-encoded filename chunk.
	 *
	 * @exception JMSException if processing fails
	 */
	public static String encode(final String in) throws JMSException {
		try {
			// URLEncoder leaves '.' unescaped, so it is forced to %2E here; otherwise a dot inside
			// a field would be read back as a field separator. For example "a.b c" becomes
			// "a%2Eb+c".
			final String out = URLEncoder.encode(in, "UTF-8").
				replaceAll("\\.", "%2E");
			log.trace(new StringBuffer().
				append("encode(), ").
				append(in).
				append(" -> ").
				append(out).
				toString());
			return out;
		} catch (UnsupportedEncodingException exception) {
			throw new DropboxMQJMSException(exception);
		}
	}
	
	/**
	 * Decode a URL-encoded filename chunk into a valid string.
	 *
	 * @param in filename chunk created by encode()
	 * 
	 * @return The original raw data
	 *
	 * @exception JMSException if processing fails
	 */
	public static String decode(final String in) throws JMSException {
		try {
			final String out = URLDecoder.decode(in, "UTF-8");
			log.trace(new StringBuffer().
				append("decode(), ").
				append(in).
				append(" -> ").
				append(out).
				toString());
			return out;
		} catch (UnsupportedEncodingException exception) {
			throw new DropboxMQJMSException(exception);
		}
	}
	
	////////////////////////////////////////////////////
	// Metadata Encoding ///////////////////////////////
	////////////////////////////////////////////////////
	
	/**
	 * Determines and encodes the metadata portion of the filename in
	 *	 the form described in the introduction of this class and
	 *	 returns it as a string.
	 *
	 * @param message The message
	 * 
	 * @return The metadata portion of the filename
	 *
	 * @exception JMSException if processing fails
	 *
	 * @see net.sf.valbezo.messagetranscoders.MessageTranscoder#encodeMetadata(Message)
	 */
	public String encodeMetadata(final Message message)
		throws JMSException {
		
		LogHelper.logMethod(log, toObjectString(),
			new StringBuffer().
				append("encodeMetadata(), message = ").
				append(message).
				toString());
		
		// Strips the "ID:" prefix by length alone. The message ID must be non-null and at least
		// three characters long, or this call throws.
		String jmsMessageID =
			encode(message.getJMSMessageID().substring(
				MESSAGE_ID_PREFIX.length()));
		
		// Message Class
		final String messageClass = encodeMessageClass(message);
		
		// JMS Correlation ID
		String jmsCorrelationID = message.getJMSCorrelationID();
		// Null is normalised to "" so the length tests that decide the trailing fields work
		// uniformly.
		if (jmsCorrelationID == null) {
			jmsCorrelationID = "";
		}
		
		// JMS Reply-To
		final Destination jmsReplyTo = message.getJMSReplyTo();
		String jmsReplyToString = "";
		if (jmsReplyTo != null) {
			// Any destination that is not a Queue is cast to Topic. Any other type fails with
			// ClassCastException.
			if (jmsReplyTo instanceof Queue) {
				jmsReplyToString = new StringBuffer().
					append(QUEUE_DESTINATION_CLASS).
					append(((Queue) jmsReplyTo).getQueueName()).
					toString();
			} else { // otherwise assumed to be a Topic
				jmsReplyToString = new StringBuffer().
					append(TOPIC_DESTINATION_CLASS).
					append(((Topic) jmsReplyTo).getTopicName()).
					toString();
			}
		}
		
		// JMS Type
		String jmsType = message.getJMSType();
		if (jmsType == null) {
			jmsType = "";
		}
		
		// Build the base metadata
		String metadata = new StringBuffer().
			append(message.getJMSPriority()).
			append(FIELD_SEPARATOR).
			append(jmsMessageID).
			append(FIELD_SEPARATOR).
			append(messageClass).
			toString();
		
		// Build the optional metadata
		final String properties = encodeProperties(message);
		final long jmsExpiration = message.getJMSExpiration();
		// Optional fields are positional, so an empty earlier field is still written as an empty
		// segment whenever any later field has a value. For example, a type of "X" with nothing
		// else gives "4.123.T....X".
		if (jmsExpiration != 0 ||
			jmsCorrelationID.length() > 0 ||
			jmsReplyToString.length() > 0 ||
			jmsType.length() > 0 ||
			properties.length() > 0) {
			
			// add field separator because optional metadata follows
			metadata = new StringBuffer().
				append(metadata).
				append(FIELD_SEPARATOR).
				toString();
				
			// JMS Expiration
			if (jmsExpiration != 0L){
				// An expiration of 0 means none, and it is written as an empty segment.
				metadata = new StringBuffer().
					append(metadata).
					append(jmsExpiration).
					toString();
			}
			
			if (jmsCorrelationID.length() > 0 ||
				jmsReplyToString.length() > 0 ||
				jmsType.length() > 0 ||
				properties.length() > 0) {
				
				// Reply-to is encoded together with its Q/T letter. URL encoding leaves the letter
				// unchanged, so the decoder can read charAt(0) before decoding the rest.
				metadata = new StringBuffer().
					append(metadata).
					append(FIELD_SEPARATOR).
					append(encode(jmsCorrelationID)).
					toString();
				
				if (jmsReplyToString.length() > 0 ||
					jmsType.length() > 0 ||
					properties.length() > 0) {
					
					metadata = new StringBuffer().
						append(metadata).
						append(FIELD_SEPARATOR).
						append(encode(jmsReplyToString)).
						toString();
					
					if (jmsType.length() > 0 ||
						properties.length() > 0) {
						
						metadata = new StringBuffer().
							append(metadata).
							append(FIELD_SEPARATOR).
							append(encode(jmsType)).
							toString();
						
						if (properties.length() > 0) {
							// Properties are already URL-encoded pair by pair, so they are
							// appended without a further encode.
							metadata = new StringBuffer().
								append(metadata).
								append(FIELD_SEPARATOR).
								append(properties).
								toString();
						}
					}
				}
			}
		}
		log.trace(new StringBuffer().
			append("metadata[ ").
			append(metadata.length()).
			append(" ] = ").
			append(metadata).
			toString());
		return metadata;
	}
	
	/**
	 * Determines the metadata message type class of the message.
	 *
	 * @param message The message
	 * 
	 * @return The message type
	 */
	public static String encodeMessageClass(final Message message) {
		log.trace(new StringBuffer().
			append("encodeMessageClass(), message = ").
			append(message).
			toString());
		
		final String messageClass;
		// Order matters only for an object implementing several of these interfaces, which gets
		// the first match. A plain Message is the fallback.
		if (message instanceof BytesMessage) {
			messageClass = BYTES_MESSAGE_CLASS;
		} else if (message instanceof MapMessage) {
			messageClass = MAP_MESSAGE_CLASS;
		} else if (message instanceof ObjectMessage) {
			messageClass = OBJECT_MESSAGE_CLASS;
		} else if (message instanceof StreamMessage) {
			messageClass = STREAM_MESSAGE_CLASS;
		} else if (message instanceof TextMessage) {
			messageClass = TEXT_MESSAGE_CLASS;
		} else {
			messageClass = MESSAGE_CLASS;
		}
		log.trace(new StringBuffer().
			append("messageClass = ").
			append(messageClass).
			toString());
		return messageClass;
	}
	
	/**
	 * Encode a message's JMS properties for storage in a filename.
	 * <p>
	 * This method iterates through each property the message provides
	 * using <code>Message.getPropertyNames()</code> and determines a single-
	 * character type identifier contained in
	 * <code>net.sf.valbezo.messagetranscoders.DefaultMessageTranscoder</code>.
	 * <p>
	 * Each property name and value is url-encoded, with &quot;.&quot;
	 * encoded to &quot;%&#50;E&quot;.
	 *
	 * @param message The message
	 * 
	 * @return Encoded message properties
	 *
	 * @exception JMSException if processing fails
	 */
	protected String encodeProperties(final Message message) throws JMSException {
		LogHelper.logMethod(log, toObjectString(),
			new StringBuffer().
				append("encodeProperties(), message = ").
				append(message).
				toString());
		final StringBuffer encodedProperties = new StringBuffer();
		for (final Enumeration enumeration = message.getPropertyNames();
			enumeration.hasMoreElements();) {
			
			final String name = (String) enumeration.nextElement();
			appendProperty(name, message.getObjectProperty(name), encodedProperties);
		}
		// An empty result means the message has no properties, which lets encodeMetadata omit
		// trailing fields.
		return getEncodedProperties(encodedProperties);
	}
	
	/**
	 * Appends an additional property to the StringBuffer containing encoded
	 * message properties.
	 * <p>
	 * Called by <code>encodeProperties(javax.jms.Message)</code>.
	 *
	 * @param name Property name
	 * 
	 * @param value Property value
	 * 
	 * @param properties StringBuffer containing ampersand-separated, encoded properties
	 * 
	 * @exception JMSException if processing fails
	 */
	protected void appendProperty(final String name, final Object value,
		final StringBuffer properties) throws JMSException {
		
		// The separator is written before every property except the first.
		if (properties.length() > 0) {
			properties.append(PROPERTY_SEPARATOR);
		}
		final char type;
		if (value instanceof Boolean) {
			type = BOOLEAN_TYPE;
		} else if (value instanceof Byte) {
			type = BYTE_TYPE;
		} else if (value instanceof Short) {
			type = SHORT_TYPE;
		} else if (value instanceof Integer) {
			type = INTEGER_TYPE;
		} else if (value instanceof Long) {
			type = LONG_TYPE;
		} else if (value instanceof Float) {
			type = FLOAT_TYPE;
		} else if (value instanceof Double) {
			type = DOUBLE_TYPE;
		} else if (value instanceof String) {
			type = STRING_TYPE;
		} else {
			throw new JMSException(new StringBuffer().
				append("Unknown property value type, name = ").
				append(name).
				append(", value = ").
				append(value).
				append(" (").
				append(value.getClass()).
				append(")").
				toString());
		}
		// The type letter follows the encoded name with no separator, and the decoder takes the
		// last character of that run as the type. For example, name "a.b" with Integer 5 gives
		// "a%2EbI=5". URL encoding turns any '&' or '=' inside a name or value into %26 or %3D, so
		// the separators stay unambiguous.
		properties.append(encode(name)).
			append(type).
			append(EQUALS_SEPARATOR).
			append(encode(String.valueOf(value)));
	}
	
	/**
	 * Returns the encoded properties as a String ready for inclusion in the
	 * metadata portion of the filename.
	 * 
	 * @param encodedProperties StringBuffer containing encoded properties 
	 * 
	 * @return Encoded properties string
	 * 
	 * @exception JMSException if processing fails
	 */
	protected String getEncodedProperties(final StringBuffer encodedProperties)
		throws JMSException {
		
		LogHelper.logMethod(log, toObjectString(),
			new StringBuffer().
				append("getEncodedProperties(), encodedProperties = ").
				append(encodedProperties).
				toString());
		return encodedProperties.toString();
	}
	
	////////////////////////////////////////////////////
	// Metadata Decoding ///////////////////////////////
	////////////////////////////////////////////////////
	
	/**
	 * Converts a filename string into JMS metadata, according to the rules
	 * described in the introduction of this class.
	 * <p>
	 * Each segment of the filename, separated by dots, must be present if
	 * later segments are present.
	 * 
	 * @param session The session that creates the message to be returned
	 * 
	 * @param messageFile The message file (not read here)
	 * 
	 * @param originalFilename The encoded message metadata
	 * 
	 * @param priorityAndSelectorOnly Indicates whether only the priority,
	 *		message ID and message class are needed; the remaining fields are
	 *		still decoded if a message selector is given
	 * 
	 * @param messageSelector The message selector, or null
	 * 
	 * @return JMS message decoded from the metadata; messages of unknown
	 *		class are returned as text messages
	 *
	 * @exception IOException if processing fails
	 * 
	 * @see net.sf.valbezo.messagetranscoders.MessageTranscoder
	 */
	public Message decodeMetadata(final SessionImpl session, final File messageFile,
		final String originalFilename, final boolean priorityAndSelectorOnly,
		final String messageSelector) throws IOException {
		LogHelper.logMethod(log, toObjectString(),
			new StringBuffer().
				append("decodeMetadata(), session = ").
				append(session).
				append(", messageFile = ").
				append(messageFile).
				append(", originalFilename = ").
				append(originalFilename).
				append(", priorityAndSelectorOnly = ").
				append(priorityAndSelectorOnly).
				append(", messageSelector = ").
				append(messageSelector).
				toString());
		MessageImpl message;
		
		////////////////////////////////////////////////////
		// Header Processing ///////////////////////////////
		////////////////////////////////////////////////////
		
		int index = 0;
		
		// Dot-separated metadata fields, in order; a field is only read
		// if the preceding one was read
		final String jmsPriorityString;
		final String jmsMessageID;
		final String jmsExpirationString;
		final String messageClass;
		final String jmsCorrelationID;
		final String jmsReplyToString;
		final String jmsType;
		
		// JMS Properties, the remainder of the filename
		final String properties;
		
		// Priority is always there
		jmsPriorityString = getNextToken(originalFilename, index);
		// The +1 skips the separator. If the priority is the only token, index ends one past the
		// length, and the checks below stop any further reads.
		index += jmsPriorityString.length() + 1;
		
		jmsMessageID = (index < originalFilename.length() ?
			getNextToken(originalFilename, index) : null);
		// An empty field yields "" rather than null, so later fields can still be read after an
		// empty one.
		index += (jmsMessageID != null ? jmsMessageID.length() + 1 : 0); // includes "."
		
		messageClass = (index < originalFilename.length() ?
			getNextToken(originalFilename, index) : null);
		index += (messageClass != null ? messageClass.length() + 1 : 0); // includes "."
		
		// Expiration is read only for full decoding or when a selector must be evaluated. Every
		// later field requires the one before it to be non-null, so skipping expiration also skips
		// correlation ID, reply-to, type and properties.
		jmsExpirationString = ((index < originalFilename.length() &&
				(!priorityAndSelectorOnly || messageSelector != null)) ?
			getNextToken(originalFilename, index) : null);
		index += (jmsExpirationString != null ? jmsExpirationString.length() + 1 : 0);
		
		jmsCorrelationID = (jmsExpirationString != null &&
				index < originalFilename.length() ?
			getNextToken(originalFilename, index) : null);
		index += (jmsCorrelationID != null ? jmsCorrelationID.length() + 1 : 0);
		
		jmsReplyToString = (jmsCorrelationID != null &&
				index < originalFilename.length() ?
			getNextToken(originalFilename, index) : null);
		index += (jmsReplyToString != null ? jmsReplyToString.length() + 1 : 0);
		
		jmsType = (jmsReplyToString != null &&
				index < originalFilename.length() ?
			getNextToken(originalFilename, index) : null);
		index += (jmsType != null ? jmsType.length() + 1 : 0);
		
		// Properties take the whole remainder of the filename, which is not split on dots.
		properties = (jmsType != null &&
				index < originalFilename.length() ?
			originalFilename.substring(index) : null);
		
		////////////////////////////////////////////////////
		// End Header Processing ///////////////////////////
		////////////////////////////////////////////////////
		
		// A message of unknown class is treated as a text message from a
		// non-JMS sender
		boolean nonJMSSender = false;
		try {
			message = createMessage(session, messageClass);
			// An unrecognised class letter yields null. The message then becomes a text message
			// and is marked as coming from a non-JMS sender. A missing class letter also yields a
			// text message, but is flagged only later, through the missing message ID.
			if (message == null) {
				message = (MessageImpl) session.createTextMessage();
				nonJMSSender = true;
			}
		} catch (JMSException exception){
			// This method declares only IOException, so a creation failure is wrapped unchecked.
			throw new RuntimeException(exception);
		}
		
		////////////////////////////////////////////////////
		// Header Processing ///////////////////////////////
		////////////////////////////////////////////////////
		
		try {
			setMetadata(message, originalFilename, jmsPriorityString,
				jmsMessageID, jmsExpirationString, jmsCorrelationID,
				jmsReplyToString, jmsType, nonJMSSender);
			
			if (properties != null && properties.length() > 0){
				decodeProperties(properties, message);
			}
		} catch (JMSException exception) {
			// Only JMSException is caught here. The message is returned with whatever metadata was
			// already set before the failure.
			log.warn(exception.getMessage());
		}
		
		////////////////////////////////////////////////////
		// End Header Processing ///////////////////////////
		////////////////////////////////////////////////////
		
		return message;
	}
	
	/**
	 * Returns the next dot-separated token from the metadata.
	 * <p>
	 * Only called before JMS Properties is parsed.
	 * 
	 * @param metadata The metadata
	 * 
	 * @param index The starting index
	 * 
	 * @return The next token
	 */
	static String getNextToken(final String metadata, final int index) {
		
		// Since it was protected via URLEncoder, we can search for the
		// next field separator without worrying about it being encoded.
		final int nextIndex = metadata.indexOf(FIELD_SEPARATOR, index);
		final String nextToken;
		// With no further separator, the token runs to the end of the string.
		if (nextIndex == -1) {
			nextToken = metadata.substring(index);
		} else {
			nextToken = metadata.substring(index, nextIndex);
		}
		
		log.trace(new StringBuffer().
			append("nextToken = ").
			append(nextToken).
			toString());
		
		return nextToken;
	}
	
	/**
	 * Creates a JMS <code>Message</code> of the JMS message type contained
	 * in the <code>messageClass</code> String.
	 * 
	 * @param session The session that will create the message
	 * 
	 * @param messageClass The ValbeZo JMS message type
	 * 
	 * @return A JMS <code>Message</code> (null if no identifiable
	 *		<code>messageClass</code>)
	 * 
	 * @exception JMSException if message creation fails
	 */
	public static MessageImpl createMessage(final SessionImpl session,
		final String messageClass) throws JMSException {
		
		log.trace(new StringBuffer().
			append("createMessage(), session = ").
			append(session).
			append(", messageClass = ").
			append(messageClass).
			toString());
		final Message message;
		// A null class, which happens when the filename has fewer than three fields, gives a text
		// message.
		if (messageClass == null || messageClass.equals(TEXT_MESSAGE_CLASS)) {
			message = session.createTextMessage();
		} else if (messageClass.equals(BYTES_MESSAGE_CLASS)) {
			message = session.createBytesMessage();
		} else if (messageClass.equals(MAP_MESSAGE_CLASS)) {
			message = session.createMapMessage();
		} else if (messageClass.equals(MESSAGE_CLASS)) {
			message = session.createMessage();
		} else if (messageClass.equals(OBJECT_MESSAGE_CLASS)) {
			message = session.createObjectMessage();
		} else if (messageClass.equals(STREAM_MESSAGE_CLASS)) {
			message = session.createStreamMessage();
		} else {
			message = null;
		}
		return (MessageImpl) message;
	}
	
	/**
	 * Sets JMS <code>Message</code> metadata based on the filename.
	 * 
	 * @param message The message
	 * 
	 * @param metadata The filename
	 * 
	 * @param jmsPriorityString JMS Priority
	 * 
	 * @param jmsMessageID JMS Message ID
	 * 
	 * @param jmsExpirationString JMS Expiration
	 * 
	 * @param jmsCorrelationID JMS Correlation ID
	 * 
	 * @param jmsReplyToString JMS ReplyTo
	 * 
	 * @param jmsType JMS Type
	 * 
	 * @param nonJMSSender Indicates whether the JMS message was not sent from
	 *		a JMS client
	 *
	 * @exception JMSException if return message configuration fails
	 */
	private static void setMetadata(final MessageImpl message, final String metadata,
		final String jmsPriorityString, final String jmsMessageID,
		final String jmsExpirationString, final String jmsCorrelationID,
		final String jmsReplyToString, final String jmsType,
		boolean nonJMSSender) throws JMSException {
		
		// Priority: explicitly test for a value outside the int range, as
		// the cast to an int would silently truncate it.
		long jmsPriority = parseNumber(jmsPriorityString, Long.MAX_VALUE);
		// Long.MAX_VALUE is the parse-failure sentinel, so a literal value of Long.MAX_VALUE is
		// also treated as unparseable. The int range check is needed because the cast below would
		// silently truncate.
		if (jmsPriority == Long.MAX_VALUE ||
			jmsPriority < Integer.MIN_VALUE ||
			jmsPriority > Integer.MAX_VALUE) {
			
			nonJMSSender = true;
		} else {
			message.setJMSPriority((int) jmsPriority);
		}
		
		// Timestamp and sequence are taken from the message ID
		long timestampSequence = 0L;
		if (jmsMessageID == null || jmsMessageID.length() == 0) {
			nonJMSSender = true;
		} else {
			// The ID number packs the timestamp times 1000 plus a sequence. For example 5000123
			// gives timestamp 5000 and sequence 123.
			timestampSequence = parseNumber(jmsMessageID, 0L);
		}
		
		// Expiration: an unparseable value marks a non-JMS sender
		long jmsExpiration = 0L;
		if (jmsExpirationString != null && jmsExpirationString.length() > 0) {
			jmsExpiration = parseNumber(jmsExpirationString, -1L);
			// -1 is the failure sentinel. Because of the dash rule in parseNumber, any negative
			// expiration also lands here and is treated as unparseable.
			if (jmsExpiration == -1L) {
				jmsExpiration = 0;
				nonJMSSender = true;
			}
		}
		
		if (jmsCorrelationID != null && jmsCorrelationID.length() > 0) {
			message.setJMSCorrelationID(decode(jmsCorrelationID));
		}
		
		if (jmsReplyToString != null && jmsReplyToString.length() > 0) {
			// A single character is only the Q/T letter with no destination name.
			if (jmsReplyToString.length() == 1) {
				log.warn(new StringBuffer().
					append("reply-to is invalid, must be ").
					append(QUEUE_DESTINATION_CLASS).
					append(" or ").
					append(TOPIC_DESTINATION_CLASS).
					append(" followed by destination name: ").
					append(jmsReplyToString).
					toString());
			} else {
				if (jmsReplyToString.charAt(0) == QUEUE_DESTINATION_CLASS) {
					// JMS Reply-To is a Queue
					message.setJMSReplyTo(new QueueImpl(decode(
						jmsReplyToString.substring(1))));
				} else if (jmsReplyToString.charAt(0) == TOPIC_DESTINATION_CLASS) {
					// JMS Reply-To is a Topic
					message.setJMSReplyTo(new TopicImpl(decode(
						jmsReplyToString.substring(1))));
				} else {
					log.warn(new StringBuffer().
						append("reply-to is invalid, must be ").
						append(QUEUE_DESTINATION_CLASS).
						append(" or ").
						append(TOPIC_DESTINATION_CLASS).
						append(" followed by destination name: ").
						append(jmsReplyToString).
						toString());
				}
			}
		}
		
		if (jmsType != null && jmsType.length() > 0) {
			message.setJMSType(decode(jmsType));
		}
		
		// Use the filename if this was not an inbound JMS message
		String localJMSMessageID = jmsMessageID;
		if (nonJMSSender) {
			// For a non-JMS sender the whole filename, decoded, becomes the message ID after the
			// prefix.
			localJMSMessageID = metadata;
		}
		message.setJMSMessageID(new StringBuffer().
			append(MESSAGE_ID_PREFIX).
			append(decode(localJMSMessageID)).
			toString());
		
		// Fall back to the current time if no timestamp/sequence is available
		if (nonJMSSender || timestampSequence == 0L) {
			// Multiplying by 1000 makes the split below yield the current time in milliseconds and
			// a sequence of 0.
			timestampSequence = System.currentTimeMillis() * 1000;
		}
		final long timestamp = timestampSequence / 1000;
		message.setJMSTimestamp(timestamp);
		// For a non-negative input the remainder is 0 to 999, so the int cast cannot overflow.
		final int sequence = (int) (timestampSequence % 1000);
		message.setSequence(sequence);
		
		// Expiration is only taken from JMS senders
		if (!nonJMSSender) {
			// For a non-JMS sender the expiration is never set, so the message keeps whatever
			// default it was created with.
			message.setJMSExpiration(jmsExpiration);
		}
	}
	
	/**
	 * Parse a number, ignoring anything from the first dash on.
	 * 
	 * @param numberString The number string
	 * 
	 * @param defaultNumber The default number
	 * 
	 * @return The number, or the default if nothing could be parsed
	 */
	static long parseNumber(final String numberString,
		final long defaultNumber) {
		
		String parseableNumber = numberString;
		
		long number = defaultNumber;
		// Everything from the first dash on is ignored, so "5000123-abc" parses as 5000123. A
		// leading minus sign empties the string, so a negative number such as "-5" always yields
		// the default.
		final int dash = parseableNumber.indexOf("-");
		if (dash != -1) {
			parseableNumber = parseableNumber.substring(0, dash);
		}
		if (parseableNumber.length() > 0) {
			try {
				number = Long.parseLong(parseableNumber);
			} catch (NumberFormatException ignore) {
				log.trace(new StringBuffer().
					append("Failed to parse ").
					append(numberString).
					toString());
			}
		}
		return number;
	}
	
	/**
	 * Decodes properties encoded using DefaultMessageTranscoder's
	 * properties encoding and assigns them to the specified
	 * message.
	 * 
	 * @param properties The properties
	 * 
	 * @param message The message
	 * 
	 * @exception JMSException if property decoding fails
	 */
	protected void decodeProperties(final String properties, final Message message)
		throws JMSException {
		
		LogHelper.logMethod(log, toObjectString(),
			new StringBuffer().
				append("decodeProperties(), properties = ").
				append(properties).
				append(", message = ").
				append(message).
				toString());
		
		// Extract the non-empty tokens, if any, to be parsed by decodeProperty()
		for (final StringTokenizer tokenizer = new StringTokenizer(properties,
			PROPERTY_SEPARATOR); tokenizer.hasMoreTokens();) {
			
			final String pair = tokenizer.nextToken();
			log.trace(new StringBuffer().
				append("pair = ").
				append(pair).
				toString());
			decodeProperty(pair, message);
		}
	}
	
	/**
	 * Extracts and sets a message property.
	 * 
	 * @param pair The pair
	 * 
	 * @param message The message
	 * 
	 * @exception JMSException if property assignment fails
	 */
	protected void decodeProperty(final String pair, final Message message)
		throws JMSException {
		
		LogHelper.logMethod(log, toObjectString(),
			new StringBuffer().
				append("decodeProperty(), pair = ").
				append(pair).
				append(", message = ").
				append(message).
				toString());
		
		// Tokenize the name and value.
		final StringTokenizer equalsTokenizer = new StringTokenizer(pair,
			EQUALS_SEPARATOR);
		if (equalsTokenizer.hasMoreTokens()) {
			
			// Set the property to its value (after decoding, of course).
			final String nameType = equalsTokenizer.nextToken();
			log.trace(new StringBuffer().
				append("nameType = ").
				append(nameType).
				toString());
			// A length of 1 or less means there is no name in front of the type letter, so the
			// pair is ignored.
			if (nameType.length() > 1) { // name plus type character
				// trim the name to remove the type
				final String name = decode(nameType.substring(0, nameType.
					length() - 1));
				// The name is everything before the final character. This matches appendProperty,
				// which writes the type letter directly after the encoded name.
				final char type = nameType.charAt(nameType.length() - 1);
				log.trace(new StringBuffer().
					append("name = ").
					append(name).
					append(", type = ").
					append(type).
					toString());
				String value = "";
				// A pair such as "aS=" has no value token and sets the empty string. Encoded
				// values contain no raw '=', so the first token after it is the whole value.
				if (equalsTokenizer.hasMoreTokens()) {
					value = decode(equalsTokenizer.nextToken());
				}
				log.trace(new StringBuffer().
					append("value = ").
					append(value).
					toString());
				setProperty(name, type, value, message);
			}
		}
	}
	
	/**
	 * Sets the message property based on its type, name, and value.
	 * 
	 * @param name The name
	 * 
	 * @param type The type
	 * 
	 * @param value The value
	 * 
	 * @param message The message
	 * 
	 * @exception JMSException if setting the property fails
	 */
	static void setProperty(final String name, final char type,
		final String value, final Message message) throws JMSException {
		
		// Boolean.valueOf gives false for anything other than "true" in any case. The numeric
		// valueOf calls throw NumberFormatException on an empty or malformed value.
		if (type == BOOLEAN_TYPE) {
			message.setObjectProperty(name, value == null ?
				null : Boolean.valueOf(value));
		} else if (type == BYTE_TYPE) {
			message.setObjectProperty(name, value == null ?
				null : Byte.valueOf(value));
		} else if (type == SHORT_TYPE) {
			message.setObjectProperty(name, value == null ?
				null : Short.valueOf(value));
		} else if (type == INTEGER_TYPE) {
			message.setObjectProperty(name, value == null ?
				null : Integer.valueOf(value));
		} else if (type == LONG_TYPE) {
			message.setObjectProperty(name, value == null ?
				null : Long.valueOf(value));
		} else if (type == FLOAT_TYPE) {
			message.setObjectProperty(name, value == null ?
				null : Float.valueOf(value));
		} else if (type == DOUBLE_TYPE) {
			message.setObjectProperty(name, value == null ?
				null : Double.valueOf(value));
		} else {
			// assume anything else is a String
			message.setStringProperty(name, value);
		}
	}
	
	/**
	 * Returns a String for ValbeZo's log, which represents the
	 * <code>DefaultMessageTranscoder</code>'s <code>Object</code>
	 * attributes while bypassing <code>toString()</code> overrides of any
	 * derived classes.
	 * 
	 * @return String that will also be returned by <code>super.toString()</code>
	 */
	protected final String toObjectString() {
		// Uses Object.toString, which gives the class name and hash code. The method is final, so
		// the log text cannot be changed by a subclass override of toString().
		return super.toString();
	}
}
