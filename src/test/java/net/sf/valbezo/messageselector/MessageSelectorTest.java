/*
 * Builds a MessageSelector parser over each selector string, parses it into an expression, and
 * evaluates that against one message whose properties and headers are set before each test. A null
 * expected value stands for the unknown result of three-valued logic. Selectors with type or
 * syntax errors must fail at parse time, either with ParseException or, for characters the lexer
 * rejects, TokenMgrError.
 */
package net.sf.valbezo.messageselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.jms.DeliveryMode;

import net.sf.valbezo.messages.MessageImpl;

import org.junit.Before;
import org.junit.Test;

/**
 * Parses and evaluates selectors against one message.
 */
public class MessageSelectorTest {
	
	private final MessageImpl message = new MessageImpl(null);
	
	@Before
	public void setUp() throws Exception {
		// Sets i to the integer 5, f to the float 2.5 and s to "abc", together with fixed header
		// values.
		this.message.setObjectProperty("i", Integer.valueOf(5));
		this.message.setObjectProperty("f", Float.valueOf(2.5f));
		this.message.setObjectProperty("s", "abc");
		this.message.setJMSPriority(7);
		this.message.setJMSType("t1");
		this.message.setJMSMessageID("ID:1");
		this.message.setJMSTimestamp(1000);
		this.message.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
	}
	
	/** Asserts the value of each selector. */
	private void check(final Boolean expected, final String... selectors)
		throws ParseException {
		
		// getValue gives TRUE, FALSE, or null when the result is unknown.
		for (final String selector : selectors) {
			assertEquals(selector, expected, new MessageSelector(
				new StringReader(selector)).parse().getValue(this.message));
		}
	}
	
	@Test
	public void unknownFollowsThreeValuedLogic() throws ParseException {
		// A comparison with a missing property is unknown, and AND TRUE, OR FALSE and NOT keep it
		// unknown.
		check(null, "missing = 1", "missing = 1 AND TRUE", "missing = 1 OR FALSE",
			"NOT missing = 1", "missing NOT IN ('x')", "missing LIKE 'a%'");
		// FALSE decides an AND, and TRUE an OR, whatever the unknown side is.
		check(Boolean.FALSE, "missing = 1 AND FALSE", "FALSE AND missing = 1");
		check(Boolean.TRUE, "missing = 1 OR TRUE", "NOT (missing > 1 AND FALSE)",
			"missing IS NULL", "i IS NOT NULL");
	}
	
	@Test
	public void numbersCompareAcrossLongAndDouble() throws ParseException {
		// Division of two integers truncates (10 / 4 is 2), a double operand gives 2.5, and
		// division by zero yields null.
		check(Boolean.TRUE, "i = 5.0", "-f < -2.4 AND f < 3", "1 + 2 * 3 = 7",
			"(1 + 2) * 3 = 9", "-i + 7 * -1 = -12", "10 / 4 = 2", "10 / 4.0 = 2.5",
			"i / 0 IS NULL", "2E1 = 20", "s <> 'x'");
		// Comparing a string with a number, or strings with >=, evaluates to false rather than
		// failing.
		check(Boolean.FALSE, "s = i", "s >= s", "i <> 5");
	}
	
	@Test
	public void likeMatchesWildcardsAndEscapes() throws ParseException {
		// ! escapes % so it matches literally, a dot is an ordinary character, and '' inside a
		// literal is one quote.
		check(Boolean.TRUE, "s LIKE 'a_c'", "s LIKE '%c'", "'a%b' LIKE 'a!%_' ESCAPE '!'",
			"'a.c' LIKE 'a.c'", "'it''s' LIKE '%''_'");
		check(Boolean.FALSE, "s LIKE '_c'", "s NOT LIKE 'a%'",
			"'axb' LIKE 'a!%_' ESCAPE '!'", "'abc' LIKE 'a.c'");
	}
	
	@Test
	public void betweenAndIn() throws ParseException {
		check(Boolean.TRUE, "i BETWEEN 5 AND 6", "i NOT BETWEEN 6 AND 9",
			"s IN ('x', 'abc')");
		check(Boolean.FALSE, "i BETWEEN 1 AND 4", "s NOT IN ('x', 'abc')");
	}
	
	@Test
	public void headersAndCaseInsensitiveKeywords() throws ParseException {
		// Keywords match in any case, but header names do not, so jmspriority is a missing
		// property and IS NULL is true.
		check(Boolean.TRUE, "JMSPriority = 7 aNd JMSType = 't1' Or false",
			"JMSDeliveryMode = 'PERSISTENT' and not JMSTimestamp <> 1000",
			"JMSMessageID = 'ID:1' AND JMSCorrelationID is null",
			"jmspriority IS NULL");
	}
	
	@Test
	public void badSelectorsAreRefused() {
		// Most of these are type errors caught by the parser, such as NOT on a number, a string in
		// arithmetic, string ordering, or LIKE on a numeric header. The rest are syntax errors or
		// a character the lexer rejects.
		for (final String selector : new String[] {"NOT 5", "- 'x' > 1",
			"'a' + 1 = 2", "s < 'b'", "JMSType = 1", "JMSPriority LIKE '1'", "5",
			"i = = 1", "s = 'abc", "i # 1"}) {
			
			try {
				new MessageSelector(new StringReader(selector)).parse();
				fail(selector);
			} catch (ParseException expected) {
			} catch (TokenMgrError expected) {
			}
		}
	}
}
