/*
 * A named queue destination; getQueueName returns the name held by DestinationImpl.
 */
package net.sf.valbezo.destinations;

import javax.jms.Queue;

public class QueueImpl extends DestinationImpl implements Queue {
	private static final long serialVersionUID = 1L;

	public QueueImpl( final String name ) { super( name ); }

	public String getQueueName() { return getName(); }
}
