/*
 * Resolves the settings a connection runs with: root directory, polling interval and message
 * transcoder factory class. Each comes from the per-connection bean, else the resource adapter,
 * else a built-in default. The factory class is instantiated by reflection during construction, so
 * a bad class name fails early as InvalidPropertyException. The instance is transient, so after
 * deserialization getMessageTranscoderFactory makes it again. Equality and hashing go through
 * toString, so configurations with the same three values are equal.
 */
package net.sf.valbezo;

import java.io.File;
import java.io.Serializable;

import javax.resource.spi.InvalidPropertyException;

import net.sf.valbezo.messagetranscoders.DefaultMessageTranscoderFactory;
import net.sf.valbezo.messagetranscoders.MessageTranscoderFactory;
import net.sf.valbezo.resource.spi.CommonBean;
import net.sf.valbezo.resource.spi.ResourceAdapterImpl;

public class Configuration implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String root;
	private final long pollingInterval;
	private final String messageTranscoderFactory;
	private transient MessageTranscoderFactory factory;

	public Configuration( final CommonBean bean,
		final ResourceAdapterImpl resourceAdapter )
		throws InvalidPropertyException {
		// With no resource adapter, the adapter-level values come from a new CommonBean.
		final CommonBean adapter =
			resourceAdapter == null ? new CommonBean() : resourceAdapter;
		// Root has no default, so a null from both sources fails here.
		root = (String)pick( bean.getRoot(), adapter.getRoot(), null );
		if ( root == null ) {
			throw new InvalidPropertyException( "root is not set" );
		}
		// Example: bean null and adapter 250 gives 250; both null gives 100.
		pollingInterval = ( (Long)pick( bean.getPollingInterval(),
			adapter.getPollingInterval(), 100L ) ).longValue();
		messageTranscoderFactory = (String)pick(
			bean.getMessageTranscoderFactory(),
			adapter.getMessageTranscoderFactory(),
			DefaultMessageTranscoderFactory.class.getName() );
		factory = newFactory();
	}

	private static Object pick( final Object own, final Object adapters,
		final Object otherwise ) {
		return own != null ? own : adapters != null ? adapters : otherwise;
	}

	private MessageTranscoderFactory newFactory()
		throws InvalidPropertyException {
		try {
			return (MessageTranscoderFactory)Class.forName(
				messageTranscoderFactory ).newInstance();
		} catch ( Exception e ) {
			throw new InvalidPropertyException( "messageTranscoderFactory can't be made: " +
				messageTranscoderFactory, e );
		}
	}

	public File getRootDirectory() { return new File( root ); }

	public long getPollingInterval() { return pollingInterval; }

	public MessageTranscoderFactory getMessageTranscoderFactory() {
		try {
			// A failure here is wrapped unchecked, since the getter declares no checked exception.
			return factory != null ? factory : ( factory = newFactory() );
		} catch ( InvalidPropertyException e ) {
			throw new IllegalStateException( e );
		}
	}

	public boolean equals( final Object o ) {
		return o instanceof Configuration && toString().equals( o.toString() );
	}

	public int hashCode() { return toString().hashCode(); }

	public String toString() {
		return "[root = " + root + ", pollingInterval = " + pollingInterval +
			", messageTranscoderFactory = " + messageTranscoderFactory + "]";
	}
}
