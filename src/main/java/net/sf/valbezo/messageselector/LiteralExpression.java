package net.sf.valbezo.messageselector;

import javax.jms.Message;

/**
 * A literal: a Long, Double, String or Boolean value.
 */
public class LiteralExpression extends Expression {
	
	/** The value */
	private final Object value;
	
	public LiteralExpression(final Object value) {
		this.value = value;
	}
	
	/* @see net.sf.valbezo.messageselector.Expression#getValue(Message) */
	public Object getValue(final Message message) {
		return this.value;
	}
	
	/* @see net.sf.valbezo.messageselector.Expression#getValueClass() */
	public Class getValueClass() {
		return this.value.getClass();
	}
	
	/* @see net.sf.valbezo.messageselector.Expression#toString(String, String) */
	public String toString(final String beginIndent, final String indentIncrement) {
		return beginIndent + getClass() + ' ' + this.value;
	}
}
