/*
 * A named topic destination; getTopicName returns the name held by DestinationImpl.
 */
package net.sf.valbezo.destinations;

import javax.jms.Topic;

public class TopicImpl extends DestinationImpl implements Topic {
	private static final long serialVersionUID = 1L;

	public TopicImpl( final String name ) { super( name ); }

	public String getTopicName() { return getName(); }
}
