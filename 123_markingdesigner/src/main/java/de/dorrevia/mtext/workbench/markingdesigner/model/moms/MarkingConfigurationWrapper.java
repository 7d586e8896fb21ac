/*
 * Wraps a marking configuration together with one MarkingWrapper per marking, and keeps the
 * wrapper list and the configuration's marking list in step when markings are created, added or
 * removed. Like the other configuration wrappers, it supplies XPath, class name, namespace and
 * marshalled XML to its owner.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Marking;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingConfiguration;
import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;
import de.dorrevia.mtext.workbench.markingdesigner.utils.ObjectMarshaller;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper-Klasse für eine Konfiguration zur Musterung eines Dokumentausschnitts.
 */
public class MarkingConfigurationWrapper extends AbstractConfigurationWrapper
{
	private MarkingConfiguration mMarkingConfiguration;
	private List<MarkingWrapper> mMarkingWrappers = new ArrayList<MarkingWrapper>();


	/**
	 * Konstruktor.
	 * @param markingConfiguration MarkingConfiguration-Objekt.
	 * @param handler Referenz auf MomsConfigurationHandler.
	 * @param owner AbstractExtensionOwner-Objekt.
	 */
	public MarkingConfigurationWrapper(MarkingConfiguration markingConfiguration, AbstractExtensionOwner owner,
			MomsConfigurationHandler handler, boolean autoCreated)
	{
		super(handler, owner, autoCreated);
		mMarkingConfiguration = markingConfiguration;
		// Existing markings are wrapped in list order and flagged as not auto-created.
		if (mMarkingConfiguration != null && mMarkingConfiguration.getMarkings() != null)
		{
			for (Marking marking : mMarkingConfiguration.getMarkings())
			{
				mMarkingWrappers.add(new MarkingWrapper(handler, marking, this, false));
			}
		}
	}


	public MarkingConfiguration getMarkingConfiguration()
	{
		return mMarkingConfiguration;
	}


	public List<MarkingWrapper> getMarkingWrappers()
	{
		return mMarkingWrappers;
	}


	public void removeMarkingWrapper(MarkingWrapper markingWrapper)
	{
		if (markingWrapper == null || markingWrapper.getMarking() == null)
			return;

		// Removes the marking from the model and its wrapper from the list. When an auto-created
		// configuration loses its last marking, it asks its owner to remove it, which for
		// ExtensionPackOverridesOwner also drops the matching override.
		if (mMarkingConfiguration != null && mMarkingConfiguration.getMarkings() != null)
		{
			mMarkingConfiguration.getMarkings().remove(markingWrapper.getMarking());
		}
		mMarkingWrappers.remove(markingWrapper);
		if (mMarkingWrappers.size() == 0 && mAutoCreated)
			getOwner().removeMarkingConfigurationWrapper(this);
	}


	public MarkingWrapper createMarkingWrapper(String name, boolean autoCreated)
	{
		Marking marking = new Marking();
		// An empty name picks the first free name "Marking<n>", compared case-insensitively. For
		// example, with "marking1" and "Marking2" present it tries 1 and 2 and settles on
		// "Marking3".
		if (name.length() == 0)
		{
			// ersten freien Namen der Form "Marking<n>" suchen
			Integer i = 1;
			String nameBase = "Marking";
			while (findMarkingByName(nameBase + i.toString(), mMarkingConfiguration.getMarkings()) == true)
			{
				i++;
			}
			name = nameBase + i.toString();
		}
		marking.setName(name);

		PagePositionConfiguration pagePositionConfiguration = new PagePositionConfiguration();
		// The new marking is fixed to the page currently shown in the editor, using the editor's
		// page index plus one, so index 0 becomes page position 1.
		pagePositionConfiguration.getFixPositions().add(mHandler.getEditor().getCurrentPageIndex() + 1);
		marking.setPagePositionConfiguration(pagePositionConfiguration);

		// Starts with length 1 and with empty format and command lists, so callers can add to them
		// without null checks.
		marking.setLength(1);
		marking.setMarkingFormats(new ArrayList<>());
		marking.setCommands(new ArrayList<>());

		// Requires the configuration and its marking list to exist, whereas removeMarkingWrapper
		// and addMarkingWrapper check them for null.
		mMarkingConfiguration.getMarkings().add(marking);

		MarkingWrapper result = new MarkingWrapper(mHandler, marking, this, autoCreated);
		mMarkingWrappers.add(result);

		return result;
	}


	private boolean findMarkingByName(String name, List<Marking> markings)
	{
		// A null list holds no names; markings without a name never match, because
		// equalsIgnoreCase(null) is false.
		if (markings == null)
			return false;

		for (Marking marking : markings)
		{
			if (name.equalsIgnoreCase(marking.getName()))
				return true;
		}

		return false;
	}


	public void addMarkingWrapper(MarkingWrapper markingWrapper)
	{
		// The wrapper is always listed, but its marking reaches the model only when the
		// configuration has a marking list.
		mMarkingWrappers.add(markingWrapper);

		if (mMarkingConfiguration != null && mMarkingConfiguration.getMarkings() != null)
			mMarkingConfiguration.getMarkings().add(markingWrapper.getMarking());
	}


	/**
	 * Serialisiert das verwaltete Konfiguration-Objekt.
	 * @see AbstractConfigurationWrapper.serializeConfiguration
	 */
	@Override
	public String serializeConfiguration() throws ExtensionException
	{
		return ObjectMarshaller.serializeMarkingConfiguration(mMarkingConfiguration);
	}


	/**
	 * XPath-Ausdruck für dieses Konfigurations-Objekt.
	 * @see AbstractConfigurationWrapper.createXPath
	 */
	@Override
	public String createXPath()
	{
		// Same path scheme as the image wrapper, ending in MarkingConfiguration instead.
		int index = getOwner().getConfigurationWrapperIndex(this);
		if (index > 0)
		{
			String xPath = getOwner().createXPath();
			return xPath + "[" + index
					+ "]/*[local-name()='ExtensionConfiguration']/*[local-name()='MarkingConfiguration']";
		}
		return null;
	}


	@Override
	public String getConfigurationClass()
	{
		return "de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension";
	}


	@Override
	public String getNameSpaceUri()
	{
		return "http://www.dorrevia.de/moms/ext/stack/marking";
	}
}
