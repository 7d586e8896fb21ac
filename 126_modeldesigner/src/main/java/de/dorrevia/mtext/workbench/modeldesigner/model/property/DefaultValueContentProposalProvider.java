package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.contentassist.ProposalValue;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.syntax.AbstractListFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.CheckBoxObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ComboboxObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ListboxObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.RadioGroupObject;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Creates proposals for default values for model fields. They consist of the default expression proposals and of the
 * custom list items defined by a list field.
 */
public class DefaultValueContentProposalProvider extends SyntaxElementContentProposalProvider {
  /**
   * Proposal values for list and checkbox fields, set by connect. They stay null for other model
   * object kinds, so only the superclass proposals are offered.
   */
  private ProposalValue[] mItems;

  /**
   * Create the default value content proposal provider.
   * @param filterProposals Filter proposals?
   */
  public DefaultValueContentProposalProvider(boolean filterProposals) {
    super(filterProposals);
  }

  /**
   * Connect to the provider before the first usage.
   * @param modelObject Model object from the property source.
   * @param currentLocale Current locale
   */
  public void connect(AbstractModelObject modelObject, Locale currentLocale) {
    // Only data providers and variables are offered as expression proposals.
    int types = DATA_PROVIDERS | VARIABLES;
    IFile editedFile = modelObject.getDialogFactoryProvider().getEditedFile();
    super.connect(modelObject.getElement(), editedFile, types, true);

    ProposalValue[] items = null;
    if (modelObject instanceof ListboxObject || modelObject instanceof RadioGroupObject
        || modelObject instanceof ComboboxObject) {
      IPropertySource propertySource = (IPropertySource) modelObject.getAdapter(IPropertySource.class);
      items = getListItems(propertySource, modelObject, currentLocale);
      // Falls back to the validation list items only when the field defines no items of its own
      // and its element is a list field syntax.
      if (items.length == 0 && modelObject.getElement() instanceof AbstractListFieldSyntax) {
        ModelDialogFactoryProvider dialogFactoryProvider = modelObject.getDialogFactoryProvider();
        try {
          items = ((AbstractListFieldSyntax) modelObject.getElement()).getValidationListItems(
              dialogFactoryProvider.getTestFileName(),
              currentLocale);
        } catch (IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException e) {
          // On failure the error is reported and items keeps the empty array from getListItems, so
          // no list proposals are added.
          CommonPlugin.errorMessage(getClass(), null, "", e.getLocalizedMessage(), e); //$NON-NLS-1$
        }
      }
    } else if (modelObject instanceof CheckBoxObject) {
      CheckBoxPropertySource chkPropertySource = (CheckBoxPropertySource) modelObject.getAdapter(IPropertySource.class);
      String falseText = (String) chkPropertySource.getPropertyValue("falsetext");
      String trueText = (String) chkPropertySource.getPropertyValue("truetext");
      // The false text comes first, then the true text. Each text serves as both the inserted
      // value and the label.
      items = new ProposalValue[] {new ProposalValue(falseText, falseText), new ProposalValue(trueText, trueText)};
    }
    // For any other kind of model object this stores null.
    mItems = items;
  }

  /**
   * Create proposal values (dialog list items) from a listbox model object as first entries in the proposal list.
   *
   * @param propertySource Property source of the listbox model object.
   * @return Array with proposal values created from the listbox entries.
   */
  private ProposalValue[] getListItems(IPropertySource propertySource, AbstractModelObject modelObject,
      Locale currentLocale) {
    IDialogListItems listItems = (IDialogListItems) propertySource.getPropertyValue("items");
    ProposalValue[] cbItems = new ProposalValue[listItems.getItemCount()];
    // Without a locale, or if loading fails, the bundle stays null and localized items fall back
    // to their text after the key.
    ResourceBundle bundle = null;
    if (currentLocale != null) {
      DocumentName modelName = modelObject.getDialogFactoryProvider().getRootSyntax().getDocumentName();
      try {
        bundle = CommonPlugin.getInstance().getTranslationResourceBundle(modelName, currentLocale, true);
      } catch (CoreException e) {
        // Ignore the exception
      }
    }
    for (int i = 0; i < listItems.getItemCount(); i++) {
      IDialogListItems.ListItem listItem = listItems.getItem(i);

      String returnValue = removeLocalizationPrefix(listItem.getReturnValue(), bundle);
      String displayedValue = removeLocalizationPrefix(listItem.getDisplayedValue(), bundle);

      boolean explicitDisplayValue = listItem.isExplicitDisplayValue();
      // An explicit display text equal to the return value is shown once. For example, return "A"
      // with display "Alpha" gives "A - Alpha", while "A" with "A" gives "A".
      if (explicitDisplayValue && displayedValue.equals(returnValue)) {
        explicitDisplayValue = false;
      }
      String description = explicitDisplayValue ? returnValue + " - " + displayedValue : displayedValue;
      cbItems[i] = new ProposalValue(returnValue, description);
    }
    return cbItems;
  }

  /**
   * Removes the localization prefix from a listbox item if any.
   * @param value Listbox item.
   * @return Listbox item without localization prefix and it's delimiter. The prefix will be provided by the Java
   * localization resources.
   */
  private String removeLocalizationPrefix(String value, ResourceBundle bundle) {
    // A value with a resource key gets the translated text from the bundle. Without a bundle, or
    // with a missing key, it keeps the text after the key and one delimiter character. For
    // example, a 3-character key leaves the text from index 4 on.
    String resourceKey = InternationalLabel.extractResourceKey(value);
    if (resourceKey != null) {
      if (bundle != null) {
        try {
          value = bundle.getString(resourceKey);
        } catch (MissingResourceException e) {
          value = value.substring(resourceKey.length() + 1);
        }
      } else {
        value = value.substring(resourceKey.length() + 1);
      }
    }
    return value;
  }

  @Override
  protected List<IContentProposal> createProposalList() {
    // The list is built only when none is cached yet.
    if (mProposalList == null) {
      List<IContentProposal> proposalList = super.createProposalList();

      if (mItems != null) {
        // Walking backwards while inserting at index 0 keeps the items in their original order,
        // ahead of the expression proposals.
        for (int i = mItems.length - 1; i >= 0; i--) {
          final ProposalValue item = mItems[i];
          proposalList.add(0, new IContentProposal() {
            public String getLabel() {
              String description = item.getDescription();
              return description;
            }

            // No separate description is shown, because the label already carries the display
            // text.
            public String getDescription() {
              return null;
            }

            // The cursor is placed at position 0 of the inserted content.
            public int getCursorPosition() {
              return 0;
            }

            public String getContent() {
              String value = item.getValue();
              return value;
            }
          });
        }
      }
    }
    return mProposalList;
  }
}
