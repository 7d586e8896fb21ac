/*
 * Finds a free output name: a name the predicate accepts is returned unchanged, and otherwise
 * names are drawn from a factory chosen by the name's first character until the predicate reports
 * no collision.
 */
package de.dorrevia.mtext.afpbox.tools.extractresources;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPNameFactory;

import java.util.HashMap;
import java.util.Map;

public class AFPNameCollisionSolver
{
	private AFPNameCollisionPredicate mNameCollisionPredicate;
	/**
	 * One factory per prefix character, kept across calls so that each prefix continues its own
	 * sequence.
	 */
	private Map<Character,AFPNameFactory> mNameFactories;
	
	public AFPNameCollisionSolver(AFPNameCollisionPredicate nameCollisionPredicate)
	{
		mNameFactories = new HashMap<Character,AFPNameFactory>();
		mNameCollisionPredicate = nameCollisionPredicate;
	}
	
	public String solveCollision(final String name) throws AFPException
	{
		// An empty name uses the prefix R. The returned name is not recorded here, so the caller
		// must make the predicate reject it afterwards, as the extraction worker does.
		AFPNameFactory nameFactory = needNameFactory(name.isEmpty() ? 'R' : name.charAt(0));
		String newName = name;
		while (mNameCollisionPredicate.isCollision(newName))
		{
			newName = nameFactory.newName();
		}
		
		return newName;
	}
	
	private AFPNameFactory needNameFactory(char prefix)
	{
		AFPNameFactory nameFactory = mNameFactories.get(prefix);
		if (nameFactory == null)
		{
			nameFactory = new AFPNameFactory(Character.toString(prefix));
			mNameFactories.put(prefix, nameFactory);
		}
		return nameFactory;
	}

	public interface AFPNameCollisionPredicate
	{
		public boolean isCollision(String name);
	}
}
