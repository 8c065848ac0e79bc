package net.sf.valbezo.messageselector;

import javax.jms.Message;

/**
 * An expression of the form <code>&quot;a + b&quot;</code>, - * or /:
 * Long with Long gives a Long, any Double a Double, and a null or
 * non-numeric operand (or a Long divided by zero) gives null.
 */
public class ArithmeticExpression extends BinaryExpression {
	
	/** Constructor; ParseException if an operand is a resolvable non-number. */
	public ArithmeticExpression(final Expression left, final String operator,
		final Expression right, final Token token) throws ParseException {
		
		super(left, operator, right);
		check(fits(left, Number.class) && fits(right, Number.class), token);
	}
	
	/** Whether the class is that of a numeric value: Long or Double. */
	public static boolean isNumberClass(final Class valueClass) {
		return Long.class.equals(valueClass) || Double.class.equals(valueClass);
	}
	
	/* @see net.sf.valbezo.messageselector.Expression#getValue(Message) */
	public Object getValue(final Message message) {
		final Object left = getLeft().getValue(message);
		final Object right = getRight().getValue(message);
		if (!(left instanceof Number && right instanceof Number)) {
			return null;
		}
		final char operator = getOperator().charAt(0);
		if (left instanceof Long && right instanceof Long) {
			final long a = ((Long) left).longValue(), b = ((Long) right).longValue();
			return operator == '+' ? Long.valueOf(a + b) :
				operator == '-' ? Long.valueOf(a - b) :
				operator == '*' ? Long.valueOf(a * b) :
				b == 0 ? null : Long.valueOf(a / b);
		}
		final double a = ((Number) left).doubleValue();
		final double b = ((Number) right).doubleValue();
		return Double.valueOf(operator == '+' ? a + b : operator == '-' ? a - b :
			operator == '*' ? a * b : a / b);
	}
	
	/* @see net.sf.valbezo.messageselector.Expression#getValueClass() */
	public Class getValueClass() {
		final Class left = getLeft().getValueClass();
		final Class right = getRight().getValueClass();
		return Double.class.equals(left) || Double.class.equals(right) ?
			Double.class : Long.class.equals(left) && Long.class.equals(right) ?
			Long.class : null;
	}
}
