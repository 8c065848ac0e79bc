package net.sf.valbezo.messageselector;

import javax.jms.Message;

/**
 * An abstract base class for the expressions a message selector is parsed
 * into.
 */
public abstract class Expression {
	
	/** Returns the value for the message, or null when unknown. */
	public abstract Object getValue(Message message);
	
	/** Returns the class of the value, or null when known only at evaluation. */
	public abstract Class getValueClass();
	
	/** Returns the expression tree, one line per node. */
	public abstract String toString(String beginIndent, String indentIncrement);
	
	/** Returns the value class, with Number for Long and Double. */
	protected static Class kind(final Expression expression) {
		final Class valueClass = expression.getValueClass();
		return ArithmeticExpression.isNumberClass(valueClass) ? Number.class :
			valueClass;
	}
	
	/** Whether the expression's kind may be the given one (null: any). */
	protected static boolean fits(final Expression expression, final Class kind) {
		return kind == null || kind(expression) == null || kind(expression) == kind;
	}
	
	/** Returns a ParseException naming the token and its position. */
	protected static ParseException parseException(final Token token,
		final String text) {
		
		return new ParseException(new StringBuffer().
			append(token.image).
			append(' ').
			append(text).
			append(" (line ").
			append(token.beginLine).
			append(", column ").
			append(token.beginColumn).
			append(")").
			toString());
	}
}
