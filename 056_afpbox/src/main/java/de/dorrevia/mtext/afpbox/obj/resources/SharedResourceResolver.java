/*
 * Lookup contract between AFP resource global names and their checksums, in both directions.
 */
package de.dorrevia.mtext.afpbox.obj.resources;

import java.io.IOException;

public interface SharedResourceResolver {
	boolean isResourceName(String globalName);

	byte[] getChecksum(String globalName);

	String getResourceName(byte[] checksum) throws IOException;
}
