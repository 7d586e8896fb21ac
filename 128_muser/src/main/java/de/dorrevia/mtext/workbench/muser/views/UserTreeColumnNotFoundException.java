package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.api.MTextException;

/**
 * An exception type that adds no members to MTextException.
 */
public class UserTreeColumnNotFoundException extends MTextException
{

}
