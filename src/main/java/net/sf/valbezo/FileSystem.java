/*
 * Small file helpers. rename turns a failed renameTo into a checked exception, and mkdirs returns
 * its argument so callers can test isDirectory. delete removes a tree depth-first, and list yields
 * an empty array instead of null.
 */
package net.sf.valbezo;

import java.io.File;

public class FileSystem {
	public static class FileSystemException extends Exception {
		private static final long serialVersionUID = 1L;

		public FileSystemException( final String message ) { super( message ); }
	}

	public static void rename( final File from, final File to )
		throws FileSystemException {
		if ( !from.renameTo( to ) ) {
			throw new FileSystemException( "Couldn't rename " + from + " to " + to );
		}
	}

	public static File mkdirs( final File directory ) {
		directory.mkdirs();
		return directory;
	}

	public static void delete( final File file ) {
		for ( final String name : list( file ) ) {
			delete( new File( file, name ) );
		}
		file.delete();
	}

	public static String[] list( final File directory ) {
		final String[] names = directory.list();
		return names == null ? new String[ 0 ] : names;
	}
}
