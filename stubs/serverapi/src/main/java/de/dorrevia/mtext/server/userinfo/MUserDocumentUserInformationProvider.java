/*
 * Stand-in: the document server's user information for formatting, which is not in the code base.
 * The stand-in server's user administration knows only the current user: it is answered with the
 * participant's login name and id, any other user and the roles as the project's
 * DummyUserInformationProvider answers them.
 */
package de.dorrevia.mtext.server.userinfo;

import de.dorrevia.mtext.api.RoleNotFoundException;
import de.dorrevia.mtext.editor.model.DocumentRoleInformation;
import de.dorrevia.mtext.editor.model.DummyUserInformation;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.muser.api.MUser;
import de.dorrevia.muser.api.Participant;

/**
 * The user information of the current participant, which can change between documents.
 */
public class MUserDocumentUserInformationProvider implements DocumentUserInformationProvider
{
	private volatile DocumentUserInformationProvider mUsers;

	/**
	 * The stand-in asks the user administration nothing: it knows no other users.
	 */
	public MUserDocumentUserInformationProvider(Participant currentUser, MUser muser)
	{
		setCurrentUser(currentUser);
	}

	public void setCurrentUser(Participant participant)
	{
		mUsers = new DummyUserInformationProvider(new DummyUserInformation(participant.getName(), null, null)
		{
			@Override
			public String getGuid()
			{
				return participant.getUID();
			}
		});
	}

	@Override
	public ExtendedDocumentUserInformation getCurrent()
	{
		return mUsers.getCurrent();
	}

	@Override
	public ExtendedDocumentUserInformation getByLoginId(String loginIdOfUser)
	{
		return mUsers.getByLoginId(loginIdOfUser);
	}

	@Override
	public ExtendedDocumentUserInformation getByGUID(String guidOfUser)
	{
		return mUsers.getByGUID(guidOfUser);
	}

	@Override
	public Integer getCount()
	{
		return mUsers.getCount();
	}

	@Override
	public ExtendedDocumentUserInformation getByIndex(int index)
	{
		return mUsers.getByIndex(index);
	}

	@Override
	public DocumentRoleInformation getRoleByName(String name, boolean exactmatch) throws RoleNotFoundException
	{
		return mUsers.getRoleByName(name, exactmatch);
	}

	@Override
	public Integer getRoleCount()
	{
		return mUsers.getRoleCount();
	}

	@Override
	public DocumentRoleInformation getRoleByIndex(int index)
	{
		return mUsers.getRoleByIndex(index);
	}
}
