/*
 * Implementing classes inherit these implicitly static final file extension constants, one of
 * which, "rl.zip", has two parts.
 */
package de.dorrevia.moms;

public interface FileTypes
{
	public String FILETYPE_MFD = "mfd";
	public String FILETYPE_MCJ = "mcj";
	public String FILETYPE_RESOURCE_LIST = "rl.zip";
	public String FILETYPE_MTX = "mtx";
	public String FILETYPE_MTXZ = "mtxz";
}
