package net.sf.valbezo.messageselector;

import javax.jms.Message;

/**
 * An abstract base class for any expression that takes only one expression
 * operand to compute its value.
 * 
 * @see net.sf.valbezo.messageselector.Expression
 */
public abstract class UnaryExpression extends Expression {
	
	/** The operand */
	private final Expression expression;
	
	/**
	 * Constructor.
	 * 
	 * @param expression The operand
	 */
	protected UnaryExpression(final Expression expression) {
		this.expression = expression;
	}
	
	/**
	 * Returns the operand.
	 * 
	 * @return The operand
	 */
	public Expression getExpression() {
		return this.expression;
	}
	
	/* @see net.sf.valbezo.messageselector.Expression#toString(String, String) */
	public String toString(final String beginIndent, final String indentIncrement) {
		return new StringBuffer().
			append(beginIndent).
			append(getClass()).
			append("\r\n").
			append(this.expression.toString(new StringBuffer().
				append(beginIndent).
				append(indentIncrement).
				toString(), indentIncrement)).
			toString();
	}
	
	/**
	 * An expression of the form <code>&quot;value is null&quot;</code> or
	 * <code>&quot;value is not null&quot;</code>.
	 */
	public static class IsNullExpression extends UnaryExpression {
		
		/** Indicates whether the expression should be negated. */
		private final boolean negate;
		
		/**
		 * Constructor.
		 * 
		 * @param expression The operand
		 * @param negate Indicates whether the expression should be negated
		 */
		public IsNullExpression(final Expression expression, final boolean negate) {
			super(expression);
			this.negate = negate;
		}
		
		/* @see net.sf.valbezo.messageselector.Expression#getValue(Message) */
		public Object getValue(final Message message){
			final Object value = getExpression().getValue(message);
			return this.negate ? value != null : value == null;
		}
		
		/* @see net.sf.valbezo.messageselector.Expression#getValueClass() */
		public Class getValueClass(){
			return Boolean.class;
		}
		
		/**
		 * Returns whether the expression is negated.
		 * 
		 * @return Whether the expression is negated
		 */
		public boolean isNegate(){
			return this.negate;
		}
	}
	
	/**
	 * An expression of the form <code>&quot;not expression&quot;</code>.
	 */
	public static class NotExpression extends UnaryExpression {
		
		/**
		 * Constructor.
		 * 
		 * @param expression The operand
		 * @param token A token indicating the position in the original
		 *			<code>MessageSelector</code> string at which the expression
		 *			occurred
		 * 
		 * @exception ParseException if the operand is a resolvable
		 *		non-boolean expression
		 */
		public NotExpression(final Expression expression, final Token token)
			throws ParseException {
			
			super(expression);
			
			final Class expressionClass = expression.getValueClass();
			if (expressionClass != null && !expressionClass.
				equals(Boolean.class)) {
				
				throw new ParseException(new StringBuffer().
					append(token.image).
					append(" is not compatible with the 'not' expression ").
					append("(line ").
					append(token.beginLine).
					append(", column ").
					append(token.beginColumn).
					append(")").
					toString());
			}
		}
		
		/* @see net.sf.valbezo.messageselector.Expression#getValue(Message) */
		public Object getValue(final Message message){
			final Object value = getExpression().getValue(message);
			Object notValue = null;
			if (value instanceof Boolean) {
				notValue = !((Boolean) value).booleanValue() ?
					Boolean.TRUE : Boolean.FALSE;
			}
			return notValue;
		}
		
		/* @see net.sf.valbezo.messageselector.Expression#getValueClass() */
		public Class getValueClass(){
			return Boolean.class;
		}
	}
	
	/**
	 * An expression of the form <code>&quot;-expression&quot;</code>.
	 */
	public static class NegativeExpression extends UnaryExpression {
		
		/**
		 * Constructor.
		 * 
		 * @param expression The operand
		 * @param token A token indicating the position in the original
		 *			<code>MessageSelector</code> string at which the expression
		 *			occurred
		 * 
		 * @exception ParseException if the operand is a resolvable
		 *		non-numeric expression
		 */
		public NegativeExpression(final Expression expression, final Token token)
			throws ParseException {
			
			super(expression);
			
			final Class expressionClass = expression.getValueClass();
			if (expressionClass != null &&
				!ArithmeticExpression.isNumberClass(expressionClass)) {
				
				throw new ParseException(new StringBuffer().
					append(token.image).
					append(" is not negateable ").
					append("(line ").
					append(token.beginLine).
					append(", column ").
					append(token.beginColumn).
					append(")").
					toString());
			}
		}
		
		/* @see net.sf.valbezo.messageselector.Expression#getValue(Message) */
		public Object getValue(final Message message){
			final Object value = getExpression().getValue(message);
			Object negatedValue = null;
			if (value instanceof Long){
				negatedValue = new Long(-(((Number) value).longValue()));
			} else if (value instanceof Double){
				negatedValue = new Double(-(((Number) value).doubleValue()));
			}
			return negatedValue;
		}
		
		/* @see net.sf.valbezo.messageselector.Expression#getValueClass() */
		public Class getValueClass(){
			return getExpression().getValueClass();
		}
	}
}
