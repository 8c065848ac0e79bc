/*
 * Carries one flag, whether the caller wants an XA connection, and uses it alone for equality, so
 * requests with the same flag are interchangeable.
 */
package net.sf.valbezo.resource.spi;

import javax.resource.spi.ConnectionRequestInfo;

public class ConnectionRequestInfoImpl implements ConnectionRequestInfo {
	private final boolean xaRequested;

	public ConnectionRequestInfoImpl( final boolean xaRequested ) {
		this.xaRequested = xaRequested;
	}

	public boolean isXARequested() { return xaRequested; }

	public boolean equals( final Object o ) {
		return o instanceof ConnectionRequestInfoImpl &&
			( (ConnectionRequestInfoImpl)o ).xaRequested == xaRequested;
	}

	/**
	 * Consistent with equals: true hashes to 1 and false to 0.
	 */
	public int hashCode() { return xaRequested ? 1 : 0; }

	public String toString() { return "[xaRequested = " + xaRequested + "]"; }
}
