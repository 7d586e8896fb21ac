/*
 * Describes a set of changes to a dialog, identified by its dialog code, with an optional message,
 * title, icon, status and per-action modifications. Values are written only through the nested
 * Builder, which puts them into the instance's property storage, and are read back by the
 * annotated getters for serialization. Title and icon reuse the TITLE and ICON keys of
 * UIElementContainer and DialogUI, so the same key objects identify these values in both places.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

import java.util.ArrayList;
import java.util.List;

public class DialogModification extends AbstractUIModification
{
	public static class Builder extends AbstractUIModification.Builder<DialogModification>
	{
		@Override
		protected DialogModification createInstance()
		{
			return new DialogModification();
		}
		
		public void setDialogCode(Enum code)
		{
			getBuiltInstance().put(DIALOG_CODE, code);
		}

		public void setMessage(Localizable message)
		{
			getBuiltInstance().put(MESSAGE, message);
		}

		public void setTitle(String title)
		{
			getBuiltInstance().put(UIElementContainer.TITLE, title);
		}

		public void setIcon(String icon)
		{
			getBuiltInstance().put(DialogUI.ICON, icon);
		}

		public void setStatus(Localizable status)
		{
			getBuiltInstance().put(STATUS, status);
		}

		
		public void addActionModification(ActionModification modification)
		{
			// Unlike the other setters, this one appends to a list. Repeated calls therefore
			// accumulate modifications in call order instead of replacing one another.
			getBuiltInstance().mActionModifications.add(modification);
		}
	}

	private static final UIElement.Property<Enum> DIALOG_CODE = new UIElement.Property<>("code");
	private static final UIElement.Property<Localizable> MESSAGE = new UIElement.Property<>("message");
    private static final UIElement.Property<Localizable> STATUS = new UIElement.Property<>("status");

	private final List<ActionModification> mActionModifications = new ArrayList<>();
	
	
	/**
	 * Serialized as the attribute "code", which matches the name of the DIALOG_CODE key.
	 */
	@Attribute(name = "code")
    public Enum getDialogCode()
    {
        return get(DIALOG_CODE);
    }
    

	@Attribute
    @MultiConverter(value = LocalizableConverter.class)
    public Localizable getMessage()
    {
    	return get(MESSAGE);
    }
    
	public String getMessage(Language language)
	{
		Localizable result = getMessage();
		// Returns null when no message was set; otherwise the Localizable selects the text for the
		// given language.
		return (result == null) ? null : result.getValue(language);
	}
   

	@Attribute
    public String getTitle()
    {
    	return get(UIElementContainer.TITLE);
    }

    
	@Attribute
    public String getIcon()
    {
    	return get(DialogUI.ICON);
    }

	
    @Attribute
    @MultiConverter(value = LocalizableConverter.class)
    public Localizable getStatus()
    {
    	return get(STATUS);
    }
    
	public String getStatus(Language language)
	{
		Localizable result = getStatus();
		return (result == null) ? null : result.getValue(language);
	}
    	
    /**
     * Exposes the list filled by the builder directly as an Iterable, so it reflects every
     * modification added so far.
     */
    public Iterable<ActionModification> getActionModifications()
    {
		return mActionModifications;
    }
    
    
	public static Builder builder()
	{
		return new Builder();
	}
}
