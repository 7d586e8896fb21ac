/*
 * Prints a script message to the browser console when console.log exists and otherwise shows it in
 * an alert dialog. It then returns the message unchanged so the call can sit inside expressions.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform=Service.Platform.GWT)
public class PrintHandlerGWT implements PrintHandler {

    @Override
    public String print(String message) {
        print2(message);
        return message;
    } 
    
    private native void print2(String message) /*-{
        if ($wnd.console != undefined && typeof($wnd.console.log) == 'function') {
            $wnd.console.log(message);
        }
        else {
            alert(message);
        }
    }-*/;
}
