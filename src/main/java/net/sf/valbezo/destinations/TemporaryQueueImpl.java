/*
 * A queue that also knows its root directory, so delete removes the directory root/name with
 * everything under it.
 */
package net.sf.valbezo.destinations;

import java.io.File;

import javax.jms.TemporaryQueue;

import net.sf.valbezo.FileSystem;

public class TemporaryQueueImpl extends QueueImpl implements TemporaryQueue {
	private static final long serialVersionUID = 1L;

	private final File root;

	public TemporaryQueueImpl( final File root, final String name ) {
		super( name );
		this.root = root;
	}

	public void delete() { FileSystem.delete( new File( root, getName() ) ); }
}
