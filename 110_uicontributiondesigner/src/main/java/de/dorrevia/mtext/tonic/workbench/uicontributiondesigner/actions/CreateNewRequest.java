/*
 * Creation request that names only the model type to create and leaves building the object to
 * whoever handles the request.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;

import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;

public class CreateNewRequest extends CreateRequest {
    private final Class<? extends BasicModel> mType;

    public CreateNewRequest(Class<? extends BasicModel> type) {
        mType = type;
        // The factory reads the type field, so getObjectType reports the class given to the
        // constructor.
        setFactory(new CreationFactory() {
            public Object getObjectType() {
                return mType;
            }

            // No instance is ever supplied; only the type is passed on to the edit part that
            // answers the request.
            public Object getNewObject() {
                return null;
            }
        });
    }
}
