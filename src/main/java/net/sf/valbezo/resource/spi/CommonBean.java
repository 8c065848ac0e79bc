/*
 * Plain serializable bean holding a root, a polling interval and a transcoder factory name, with
 * equality and hashing built from those three values.
 */
package net.sf.valbezo.resource.spi;

import java.io.Serializable;
import java.util.Arrays;

public class CommonBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String root = null;
	private Long pollingInterval = null;
	private String messageTranscoderFactory = null;

	public String getRoot() { return root; }

	public void setRoot( final String root ) { this.root = root; }

	public Long getPollingInterval() { return pollingInterval; }

	public void setPollingInterval( final Long pollingInterval ) {
		this.pollingInterval = pollingInterval;
	}

	public String getMessageTranscoderFactory() {
		return messageTranscoderFactory;
	}

	public void setMessageTranscoderFactory(
		final String messageTranscoderFactory ) {
		this.messageTranscoderFactory = messageTranscoderFactory;
	}

	/**
	 * The runtime class comes first, so a subclass instance never equals a bean of another class
	 * even when all three properties match; null properties compare equal to each other.
	 */
	private Object[] values() {
		return new Object[] { getClass(), root, pollingInterval,
			messageTranscoderFactory };
	}

	public boolean equals( final Object o ) {
		return o instanceof CommonBean &&
			Arrays.equals( values(), ( (CommonBean)o ).values() );
	}

	public int hashCode() { return Arrays.hashCode( values() ); }

	/**
	 * Object.toString output, skipping any subclass override; its hash part comes from the
	 * value-based hashCode, so equal beans print alike.
	 */
	protected final String toObjectString() { return super.toString(); }
}
