/*
 * Base of named destinations. A destination is equal only to one of exactly the same class with
 * the same name, so a queue and a topic named alike differ.
 */
package net.sf.valbezo.destinations;

import java.io.Serializable;

import javax.jms.Destination;

abstract public class DestinationImpl implements Destination, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	protected DestinationImpl( final String name ) { this.name = name; }

	public String getName() { return name; }

	public boolean equals( final Object o ) {
		return o != null && o.getClass() == getClass() &&
			name.equals( ( (DestinationImpl)o ).name );
	}

	public int hashCode() { return name.hashCode(); }

	public String toString() { return name; }
}
