/*
 * Removes each selected data provider from the document template, along with its data binding info
 * stored under the provider's alias. It then notifies listeners once and refreshes the data
 * binding file buffer.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.templatedesigner.model.UsesObject;

public class RemoveDataProviderAction extends AbstractDataProviderAction
{
	@Override
	public void run()
	{
		if (isEnabled())
		{
			Object[] lSelectedObjects = getSelectedObjects();

			for (Object lObject : lSelectedObjects)
			{
				// Each selected object must be a UsesObject, or this cast fails.
				UsesObject lDataProvider = (UsesObject) lObject;

				mDocumentTemplate.removeChild(
					lDataProvider,
					true,
					true
				);

				if (mHelper != null && mHelper.getInfoAccess() != null)
				{
					mHelper.getInfoAccess().removeDataBindingInfo(lDataProvider.getAlias());
				}
			}

			notifyActionExecuted(null, IContentActionListener.DesignerObjectChangeType.REMOVE);
			
			mHelper.updateDataBindingFileBuffer();
		}
	}
}
