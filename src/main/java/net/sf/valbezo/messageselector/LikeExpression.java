package net.sf.valbezo.messageselector;

import java.util.regex.Pattern;

import javax.jms.Message;

/**
 * An expression of the form <code>&quot;value like 'pattern' escape
 * 'c'&quot;</code>: % stands for any characters, _ for any one character,
 * and the escape character makes the next character literal. A value that
 * is null or not a string gives null.
 */
public class LikeExpression extends UnaryExpression {
	
	/** The pattern, as a regular expression */
	private final Pattern pattern;
	
	/**
	 * Constructor; ParseException if the operand is a resolvable non-string
	 * or the escape (null: none) is not one character.
	 */
	public LikeExpression(final Expression expression, final String pattern,
		final String escape, final Token token) throws ParseException {
		
		super(expression);
		if (!fits(expression, String.class)) {
			throw parseException(token, "has an incompatible operand");
		}
		if (escape != null && escape.length() != 1) {
			throw parseException(token, "takes a single escape character");
		}
		final StringBuffer regex = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			final char c = pattern.charAt(i);
			if (escape != null && c == escape.charAt(0) &&
				i + 1 < pattern.length()) {
				
				regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			} else {
				regex.append(c == '%' ? ".*" : c == '_' ? "." :
					Pattern.quote(String.valueOf(c)));
			}
		}
		this.pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
	}
	
	/* @see net.sf.valbezo.messageselector.Expression#getValue(Message) */
	public Object getValue(final Message message) {
		final Object value = getExpression().getValue(message);
		return value instanceof String ?
			Boolean.valueOf(this.pattern.matcher((String) value).matches()) : null;
	}
	
	/* @see net.sf.valbezo.messageselector.Expression#getValueClass() */
	public Class getValueClass() {
		return Boolean.class;
	}
}
