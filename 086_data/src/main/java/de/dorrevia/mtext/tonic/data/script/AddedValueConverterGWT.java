/*
 * Converts script values on the GWT client through JavaScript functions on the host window:
 * createValueWrapper wraps the object in a JsValueWrapper, which converts to the target class, and
 * getDateAsTime is forwarded directly.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.expression.JsValueWrapper;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform=Service.Platform.GWT)
public class AddedValueConverterGWT implements AddedValueConverter {

    @Override
    public Object convert(Object obj, Class<?> targetClass) {
        return getWrapper(obj).getValueAs(targetClass);
    }
    
    private native JsValueWrapper getWrapper(Object obj) /*-{
        return $wnd.createValueWrapper(obj);
    }-*/;

    public native Object getDateAsTime(Object prim) /*-{
        return $wnd.getDateAsTime(prim);
    }-*/;
}
