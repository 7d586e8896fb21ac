package de.dorrevia.mtext.workbench.muser.operations;

/**
 * Interface to detect access right operations from and to folders.
 */
public interface IFolderRightOperation
{
}
