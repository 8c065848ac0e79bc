package net.sf.valbezo.messageselector;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * An identifier: JMSDeliveryMode ("PERSISTENT" or "NON_PERSISTENT"),
 * JMSPriority, JMSMessageID, JMSTimestamp, JMSCorrelationID, JMSType, or
 * else a property, with Byte, Short and Integer widened to Long and Float to
 * Double. A value that cannot be read is null.
 */
public class IdentifierExpression extends Expression {
	
	/** The name */
	private final String name;
	
	public IdentifierExpression(final String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	/* @see net.sf.valbezo.messageselector.Expression#getValue(Message) */
	public Object getValue(final Message message) {
		try {
			switch (this.name) {
				case "JMSDeliveryMode":
					return message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ?
						"PERSISTENT" : "NON_PERSISTENT";
				case "JMSPriority": return Long.valueOf(message.getJMSPriority());
				case "JMSMessageID": return message.getJMSMessageID();
				case "JMSTimestamp": return Long.valueOf(message.getJMSTimestamp());
				case "JMSCorrelationID": return message.getJMSCorrelationID();
				case "JMSType": return message.getJMSType();
			}
			final Object value = message.getObjectProperty(this.name);
			if (value instanceof Float) {
				return Double.valueOf(((Float) value).doubleValue());
			}
			return value instanceof Byte || value instanceof Short ||
				value instanceof Integer ?
				Long.valueOf(((Number) value).longValue()) : value;
		} catch (JMSException exception) {
			return null;
		}
	}
	
	/* @see net.sf.valbezo.messageselector.Expression#getValueClass() */
	public Class getValueClass() {
		switch (this.name) {
			case "JMSPriority": case "JMSTimestamp": return Long.class;
			case "JMSDeliveryMode": case "JMSMessageID": case "JMSCorrelationID":
			case "JMSType": return String.class;
			default: return null;
		}
	}
	
	/* @see net.sf.valbezo.messageselector.Expression#toString(String, String) */
	public String toString(final String beginIndent, final String indentIncrement) {
		return beginIndent + getClass() + ' ' + this.name;
	}
}
