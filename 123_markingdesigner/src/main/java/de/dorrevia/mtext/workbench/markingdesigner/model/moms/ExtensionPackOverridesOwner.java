/*
 * Manages the extension configurations that one extension pack reference overrides, and keeps two
 * structures in step. The first is the reference's list of stack extension overrides, which is
 * what gets serialized. The second is the inherited mConfigurationWrappers map, which ties each
 * configuration object to its editor wrapper. The owning ExtensionPackReferenceWrapper supplies
 * the reference, the parent identifier and the parent XPath, and construction hands every existing
 * override to the inherited loader. Create methods add a stack extension and register a wrapper
 * under the same configuration node, remove methods drop both, and the current marking and
 * modification wrappers are reassigned when first set or removed.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DocumentModifierExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.ImageExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.ExtensionPackReference;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.exolab.castor.types.AnyNode;

/**
 * Hält die Konfigurationen der ExtensionPackOverrides eines ExtensionPackReference-Objekts.
 */
public class ExtensionPackOverridesOwner extends AbstractExtensionOwner
{
	// Referenz auf Wrapper des übergeordneten ExtensionPackReference-Objekts
	private ExtensionPackReferenceWrapper mExtensionPackReferenceWrapper;


	/**
	 Konstruktor.
	 @param referenceWrapper Wrapper des übergeordneten ExtensionPackReference-Objekts.
	 @param handler Referenz auf MomsConfigurationHandler.
	 */
	public ExtensionPackOverridesOwner(ExtensionPackReferenceWrapper referenceWrapper, MomsConfigurationHandler handler)
	{
		super(handler);
		mExtensionPackReferenceWrapper = referenceWrapper;
		// Must run after the field assignment, since loading reads the pack reference through
		// mExtensionPackReferenceWrapper.
		loadExtensionConfiguration();
	}


	/**
	 Initialisiert die Liste der Konfigurations-Objekte dieses Eigentümers.
	 */
	public void loadExtensionConfiguration()
	{
		for (StackExtension ext : getStackExtensions())
		{
			loadExtensionConfiguration(ext);
		}
	}


	/**
	 Gibt Liste der vorhandenen Konfigurations-Objekte dieses Eigentümers zurück.
	 */
	private List<StackExtension> getStackExtensions()
	{
		// Copies the live override list element by element, so loops over the result are not
		// affected when overrides are later added to or removed from the reference.
		List<StackExtension> result = new ArrayList<StackExtension>();
		for (StackExtension s : mExtensionPackReferenceWrapper.getExtPackReference().getStackExtensionOverrides())
		{
			result.add(s);
		}

		return result;
	}


	public boolean hasStackExtensions()
	{
		// True as soon as the pack reference holds at least one override; the copy is rebuilt on
		// every call.
		if (getStackExtensions().size() > 0)
			return true;
		else
			return false;
	}


	public ExtensionPackReferenceWrapper getExtensionPackReferenceWrapper()
	{
		return mExtensionPackReferenceWrapper;
	}


	// Entfernt die ConfigurationWrapper-Objekte vom Konfigurations-Objekt.
	@Override
	public void removeMarkingConfigurationWrapper(MarkingConfigurationWrapper markingConfigurationWrapper)
	{
		// There is nothing to remove without a wrapper that still carries its
		// MarkingConfiguration.
		if (markingConfigurationWrapper == null || markingConfigurationWrapper.getMarkingConfiguration() == null)
			return;

		doRemoveConfigurationWrapper(markingConfigurationWrapper);

		// If the removed wrapper was the current one, the current wrapper is looked up again
		// through the inherited finder, so it does not keep pointing at the removed configuration.
		if (markingConfigurationWrapper.equals(mCurrentMarkingConfigurationWrapper))
		{
			mCurrentMarkingConfigurationWrapper = findMarkingConfigurationWrapper(false);
		}
	}


	/**
	 * Finds the override whose configuration object maps to the given wrapper and drops that map
	 * entry, then removes the same StackExtension from the reference's override list; only the
	 * first match is removed, and without a match the model stays unchanged.
	 */
	protected void doRemoveConfigurationWrapper(AbstractConfigurationWrapper configurationWrapper)
	{
		ExtensionConfiguration extConf = null;
		for (ExtensionConfiguration ec : getExtensionConfigurations())
		{
			Object o = ec.getExtensionConfiguration();
			// Configuration objects serve as keys of mConfigurationWrappers, so the wrapper stored
			// for each override is compared with the one being removed.
			if ((o != null) && mConfigurationWrappers.get(o).equals(configurationWrapper))
			{
				extConf = ec;
				mConfigurationWrappers.remove(o);
				break;
			}
		}

		if (extConf != null)
		{
			ExtensionPackReference extPackReference = mExtensionPackReferenceWrapper.getExtPackReference();
			if (extPackReference != null && extPackReference.getStackExtensionOverrides() != null)
			{
				extPackReference.getStackExtensionOverrides().remove(extConf);
			}
		}
	}


	@Override
	public void removeImageConfigurationWrapper(ImageConfigurationWrapper imageConfigurationWrapper)
	{
		if (imageConfigurationWrapper == null || imageConfigurationWrapper.getImageConfiguration() == null)
			return;

		doRemoveConfigurationWrapper(imageConfigurationWrapper);
	}


	@Override
	public void removeModificationConfigurationWrapper(ModificationConfigurationWrapper modificationConfigurationWrapper)
	{
		if ((modificationConfigurationWrapper == null)
				|| (modificationConfigurationWrapper.getDocModifierConfiguration() == null))
			return;

		doRemoveConfigurationWrapper(modificationConfigurationWrapper);

		if (modificationConfigurationWrapper.equals(mCurrentModificationConfigurationWrapper))
		{
			mCurrentModificationConfigurationWrapper = findModificationConfigurationWrapper(false);
		}
	}


	@Override
	public String getIdentifier()
	{
		String name = getName();
		String parentId = mExtensionPackReferenceWrapper.getOwner().getIdentifier();
		// Built from the parent identifier, this owner's name and a fixed suffix, e.g. parent "S"
		// and name "N" give "S-N-ExtensionPackReference"; a null name yields null.
		return (name == null ? null : parentId + "-" + name + "-ExtensionPackReference");
	}


	@Override
	public ImageConfigurationWrapper createImageConfigurationWrapper(ImageExtensionConfiguration configuration)
	{
		// The empty ExtensionConfiguration element is passed to the new stack extension and is
		// also the key the wrapper is registered under, which is how later lookups connect the
		// two.
		Object node = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
		String name = generateStackExtensionName("de.dorrevia.moms.server.stack.extension.extensions.ImageExtension");
		ExtensionPackReference extPackReference = mExtensionPackReferenceWrapper.getExtPackReference();
		if (extPackReference != null)
		{
			StackExtension ext = createStackExtension(node, name,
					"de.dorrevia.moms.server.stack.extension.extensions.ImageExtension");
			extPackReference.getStackExtensionOverrides().add(ext);
		}

		// The wrapper is created and registered even when there is no pack reference; in that case
		// no override is added to the model.
		ImageConfigurationWrapper result = new ImageConfigurationWrapper(configuration, mHandler, this, true);
		result.setName(name);
		mConfigurationWrappers.put(node, result);

		return result;
	}


	@Override
	public MarkingConfigurationWrapper createMarkingConfigurationWrapper(String name, boolean autoCreated)
	{
		Object node = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
		if (StringUtilities.isEmpty(name))
		{
			name = generateStackExtensionName("de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension");
		}

		ExtensionPackReference extPackReference = mExtensionPackReferenceWrapper.getExtPackReference();
		if (extPackReference != null)
		{
			StackExtension ext = createStackExtension(node, name,
					"de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension");
			extPackReference.getStackExtensionOverrides().add(ext);
		}

		MarkingConfiguration markingConfiguration = new MarkingConfiguration();
		markingConfiguration.setMarkings(new ArrayList<>());

		MarkingConfigurationWrapper result = new MarkingConfigurationWrapper(markingConfiguration, this, mHandler, autoCreated);
		result.setName(name);
		mConfigurationWrappers.put(node, result);

		// The first marking wrapper created becomes the current one; later ones leave the current
		// selection unchanged.
		if (mCurrentMarkingConfigurationWrapper == null)
			mCurrentMarkingConfigurationWrapper = result;

		return result;
	}


	@Override
	public ModificationConfigurationWrapper createModificationConfigurationWrapper(String name, boolean autoCreated)
	{
		Object node = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
		if (StringUtilities.isEmpty(name))
		{
			name = generateStackExtensionName("de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension");
		}

		ExtensionPackReference extPackReference = mExtensionPackReferenceWrapper.getExtPackReference();
		if (extPackReference != null)
		{
			StackExtension ext = createStackExtension(node, name,
					"de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension");
			// Image and marking overrides are appended, but modification overrides are inserted at
			// position 0, ahead of all existing overrides.
			extPackReference.getStackExtensionOverrides().add(0, ext);
		}

		DocumentModifierExtensionConfiguration modConfiguration = new DocumentModifierExtensionConfiguration();
		modConfiguration.setModifications(new ArrayList<>());

		ModificationConfigurationWrapper result = new ModificationConfigurationWrapper(modConfiguration, mHandler, this, autoCreated);
		result.setName(name);
		mConfigurationWrappers.put(node, result);

		if (mCurrentModificationConfigurationWrapper == null)
			mCurrentModificationConfigurationWrapper = result;

		return result;
	}


	@Override
	public void addConfigurationWrapper(AbstractConfigurationWrapper configurationWrapper, Object extensionConfiguration,
			String className)
	{
		// Without a configuration object there is neither an override to match nor a map key, so
		// nothing is registered.
		if (extensionConfiguration == null)
			return;

		ExtensionConfiguration extension = null;
		ExtensionPackReference extPackReference = mExtensionPackReferenceWrapper.getExtPackReference();
		if (extPackReference != null)
		{
			List<StackExtension> stackExtensions = extPackReference.getStackExtensionOverrides();
			for (StackExtension ext : stackExtensions)
			{
				// Reuses an existing override whose configuration equals the given object, so
				// adding the same configuration twice does not duplicate the StackExtension.
				if (extensionConfiguration.equals(ext.getExtensionConfiguration()))
				{
					extension = ext;
					break;
				}
			}
			if (extension == null)
			{
				// Otherwise a new override is appended, named after the wrapper and tagged with
				// the given class name.
				extension = createStackExtension(extensionConfiguration, configurationWrapper.getName(), className);
				extPackReference.getStackExtensionOverrides().add((StackExtension)extension);
			}
		}

		// Any earlier wrapper for this configuration is replaced, so each configuration object
		// maps to exactly one wrapper.
		mConfigurationWrappers.remove(extensionConfiguration);
		mConfigurationWrappers.put(extensionConfiguration, configurationWrapper);
	}


	@Override
	public String createXPath()
	{
		String parentXPath = mExtensionPackReferenceWrapper.createXPath();
		// Wrappers append a position to this path, e.g. "[2]" selects the second StackExtension
		// below the pack reference's ExtensionPackOverrides element.
		return parentXPath + "/*[local-name()='ExtensionPackOverrides']/*[local-name()='StackExtension']";
	}


	/*
	 * @see ConfigurationWrapper.getName
	 */
	@Override
	public String getName()
	{
		// The display name is a fixed localized string; setName ignores its argument, so this name
		// cannot be changed.
		return Messages.getString("ExtensionPackOverridesOwner.Name");
	}


	/*
	 * @see ConfigurationWrapper.setName
	 */
	@Override
	public void setName(String name)
	{
	}


	@Override
	public List<ExtensionConfiguration> getExtensionConfigurations()
	{
		List<ExtensionConfiguration> list = new ArrayList<ExtensionConfiguration>();
		list.addAll(getStackExtensions());

		return list;
	}


	@Override
	protected List<ExtensionPackReference> getExtensionPackReferences()
	{
		// The shared immutable empty list is returned, so callers must not add to it.
		return Collections.EMPTY_LIST;
	}
}
