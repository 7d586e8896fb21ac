/*
 * Maps each supported syntax class to a small factory that wraps a syntax element in its model
 * object, such as a BevelObject for a BevelFieldSyntax. The table is filled once in the static
 * initializer and only read afterwards. createModelObject and isDialogItem use the same lookup, so
 * createModelObject returns null exactly for the elements that isDialogItem rejects.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BevelFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.CheckboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ComboboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.DateEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.EditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ImageFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.LabelFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ListboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MemoFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.PushButtonFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.RadioGroupSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;

import java.util.HashMap;

/**
 * Searches and instantiates the corresponding model objects
 */
public class ModelObjectFactory
{
	/**
	 * One creator per syntax class; each casts the element to the type its model object's
	 * constructor expects.
	 */
	private static abstract class SingleFactory
	{
		abstract AbstractModelObject create(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider);
	}

	/**
	 * Keyed by exact runtime class: lookups use getClass(), so an instance of a subclass of a
	 * registered syntax type finds no entry.
	 */
	private static final HashMap<Class, SingleFactory> FACTORIES = new HashMap<Class, SingleFactory>();
	static
	{
		FACTORIES.put(LabelFieldSyntax.class, new SingleFactory()
		{
			@Override
			AbstractModelObject create(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
			{
				// Casts only to the AbstractFieldSyntax base type, which is what the LabelObject
				// constructor takes.
				return new LabelObject((AbstractFieldSyntax) dialogItem, dialogFactoryProvider);
			}
		});
		FACTORIES.put(DateEditFieldSyntax.class, new SingleFactory()
		{
			@Override
			AbstractModelObject create(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
			{
				return new DateEditFieldObject((DateEditFieldSyntax) dialogItem, dialogFactoryProvider);
			}
		});
		FACTORIES.put(EditFieldSyntax.class, new SingleFactory()
		{
			@Override
			AbstractModelObject create(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
			{
				return new EditFieldObject((EditFieldSyntax) dialogItem, dialogFactoryProvider);
			}
		});
		FACTORIES.put(ListboxFieldSyntax.class, new SingleFactory()
		{
			@Override
			AbstractModelObject create(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
			{
				return new ListboxObject((ListboxFieldSyntax) dialogItem, dialogFactoryProvider);
			}
		});
		FACTORIES.put(ComboboxFieldSyntax.class, new SingleFactory()
		{
			@Override
			AbstractModelObject create(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
			{
				return new ComboboxObject((ComboboxFieldSyntax) dialogItem, dialogFactoryProvider);
			}
		});
		FACTORIES.put(CheckboxFieldSyntax.class, new SingleFactory()
		{
			@Override
			AbstractModelObject create(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
			{
				return new CheckBoxObject((CheckboxFieldSyntax) dialogItem, dialogFactoryProvider);
			}
		});
		FACTORIES.put(BevelFieldSyntax.class, new SingleFactory()
		{
			@Override
			AbstractModelObject create(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
			{
				return new BevelObject((BevelFieldSyntax) dialogItem, dialogFactoryProvider);
			}
		});
		FACTORIES.put(PushButtonFieldSyntax.class, new SingleFactory()
		{
			@Override
			AbstractModelObject create(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
			{
				return new PushButtonObject((PushButtonFieldSyntax) dialogItem, dialogFactoryProvider);
			}
		});
		FACTORIES.put(RadioGroupSyntax.class, new SingleFactory()
		{
			@Override
			AbstractModelObject create(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
			{
				return new RadioGroupObject((RadioGroupSyntax) dialogItem, dialogFactoryProvider);
			}
		});
		FACTORIES.put(MemoFieldSyntax.class, new SingleFactory()
		{
			@Override
			AbstractModelObject create(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
			{
				// Passes the element uncast, since the MemoObject constructor takes a plain
				// ISyntaxElement.
				return new MemoObject(dialogItem, dialogFactoryProvider);
			}
		});
		FACTORIES.put(ImageFieldSyntax.class, new SingleFactory()
		{
			@Override
			AbstractModelObject create(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
			{
				return new ImageObject((ImageFieldSyntax) dialogItem, dialogFactoryProvider);
			}
		});
	}

	public static AbstractModelObject createModelObject(ISyntaxElement dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		// A null dialogItem throws NullPointerException from getClass(). Example: an
		// ImageFieldSyntax element yields a new ImageObject, while an element of an unregistered
		// class yields null.
		SingleFactory factory = FACTORIES.get(dialogItem.getClass());
		return factory == null ? null : factory.create(dialogItem, dialogFactoryProvider);
	}

	public static boolean isDialogItem(ISyntaxElement dialogItem)
	{
		SingleFactory factory = FACTORIES.get(dialogItem.getClass());
		// mergeChanges uses this to skip syntax children that have no model type.
		if (factory != null)
			return true;
		else
			return false;
	}
}
