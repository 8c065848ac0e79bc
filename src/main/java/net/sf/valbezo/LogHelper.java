/*
 * Writes object.method trace lines, building the string only when trace is enabled.
 */
package net.sf.valbezo;

import org.apache.commons.logging.Log;

public class LogHelper {
	public static void logMethod( final Log log, final String objectString,
		final String method ) {
		if ( log.isTraceEnabled() ) {
			log.trace( objectString + "." + method );
		}
	}
}
