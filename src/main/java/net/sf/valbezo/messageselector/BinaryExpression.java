package net.sf.valbezo.messageselector;

import javax.jms.Message;

/**
 * An abstract base class for any expression that takes two expression
 * operands to compute its value.
 */
public abstract class BinaryExpression extends Expression {
	
	/** The operands */
	private final Expression left, right;
	
	/** The operator, as written */
	private final String operator;
	
	/** Constructor. */
	protected BinaryExpression(final Expression left, final String operator,
		final Expression right) {
		
		this.left = left;
		this.operator = operator;
		this.right = right;
	}
	
	public Expression getLeft() {
		return this.left;
	}
	
	public Expression getRight() {
		return this.right;
	}
	
	public String getOperator() {
		return this.operator;
	}
	
	/* @see net.sf.valbezo.messageselector.Expression#toString(String, String) */
	public String toString(final String beginIndent, final String indentIncrement) {
		final String indent = beginIndent + indentIncrement;
		return new StringBuffer().
			append(beginIndent).
			append(getClass()).
			append(' ').
			append(this.operator).
			append("\r\n").
			append(this.left.toString(indent, indentIncrement)).
			append("\r\n").
			append(this.right.toString(indent, indentIncrement)).
			toString();
	}
	
	/** Throws a ParseException at the operator's token unless the operands fit. */
	protected static void check(final boolean fit, final Token token)
		throws ParseException {
		
		if (!fit) {
			throw parseException(token, "has incompatible operands");
		}
	}
	
	/**
	 * AND or OR, in SQL's three-valued logic: an unknown value is null.
	 */
	public abstract static class LogicalExpression extends BinaryExpression {
		
		/** The value that decides alone: FALSE for AND, TRUE for OR */
		private final Boolean dominant;
		
		/** Constructor; ParseException if an operand is a resolvable non-boolean. */
		protected LogicalExpression(final Expression left, final String operator,
			final Expression right, final Token token, final Boolean dominant)
			throws ParseException {
			
			super(left, operator, right);
			this.dominant = dominant;
			check(fits(left, Boolean.class) && fits(right, Boolean.class), token);
		}
		
		/* @see net.sf.valbezo.messageselector.Expression#getValue(Message) */
		public Object getValue(final Message message) {
			final Object left = getLeft().getValue(message);
			if (this.dominant.equals(left)) {
				return this.dominant;
			}
			final Object right = getRight().getValue(message);
			if (this.dominant.equals(right)) {
				return this.dominant;
			}
			return left instanceof Boolean && right instanceof Boolean ?
				Boolean.valueOf(!this.dominant.booleanValue()) : null;
		}
		
		/* @see net.sf.valbezo.messageselector.Expression#getValueClass() */
		public Class getValueClass() {
			return Boolean.class;
		}
	}
	
	/** An expression of the form <code>&quot;a and b&quot;</code>. */
	public static class And extends LogicalExpression {
		
		public And(final Expression left, final Expression right,
			final Token token) throws ParseException {
			
			super(left, "AND", right, token, Boolean.FALSE);
		}
	}
	
	/** An expression of the form <code>&quot;a or b&quot;</code>. */
	public static class Or extends LogicalExpression {
		
		public Or(final Expression left, final Expression right,
			final Token token) throws ParseException {
			
			super(left, "OR", right, token, Boolean.TRUE);
		}
	}
	
	/**
	 * A comparison (= &lt;&gt; &lt; &gt; &lt;= &gt;=): numbers compare as
	 * numbers, strings and booleans only with = and &lt;&gt;, other mixes
	 * are false, and a null operand gives null.
	 */
	public static class Comparison extends BinaryExpression {
		
		/** Constructor; ParseException if the operands are resolvably incompatible. */
		public Comparison(final Expression left, final String operator,
			final Expression right, final Token token) throws ParseException {
			
			super(left, operator, right);
			check(isEquality() ?
				fits(left, kind(right)) :
				fits(left, Number.class) && fits(right, Number.class), token);
		}
		
		/* @see net.sf.valbezo.messageselector.Expression#getValue(Message) */
		public Object getValue(final Message message) {
			final Object left = getLeft().getValue(message);
			final Object right = getRight().getValue(message);
			if (left == null || right == null) {
				return null;
			}
			if (left instanceof Number && right instanceof Number) {
				return Boolean.valueOf(test(left instanceof Long &&
					right instanceof Long ?
					((Long) left).compareTo((Long) right) :
					Double.compare(((Number) left).doubleValue(),
						((Number) right).doubleValue())));
			}
			return Boolean.valueOf(left.getClass() == right.getClass() &&
				isEquality() &&
				test(left.equals(right) ? 0 : 1));
		}
		
		/** Whether the operator is = or &lt;&gt;. */
		private boolean isEquality() {
			return getOperator().equals("=") || getOperator().equals("<>");
		}
		
		/** Whether the operator holds for the sign of a compareTo result. */
		private boolean test(final int sign) {
			final String operator = getOperator();
			return operator.equals("=") ? sign == 0 :
				operator.equals("<>") ? sign != 0 :
				operator.equals("<") ? sign < 0 :
				operator.equals(">") ? sign > 0 :
				operator.equals("<=") ? sign <= 0 : sign >= 0;
		}
		
		/* @see net.sf.valbezo.messageselector.Expression#getValueClass() */
		public Class getValueClass() {
			return Boolean.class;
		}
	}
}
