/*
 * Defines the single Boolean property RESPONSIVE for DocumentViewPropertyGroup and lists it in
 * ALL. It is the only property in these files whose fourth argument is non-null (Boolean.FALSE).
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

public interface DocumentViewProperties {

    String ID = "DocumentViewPropertyGroup";
    Property<Boolean, DocumentViewPropertyGroup> RESPONSIVE = new Property<Boolean, DocumentViewPropertyGroup>(ID, "DocumentView.RESPONSIVE", Boolean.class, Boolean.FALSE, "Responsive",
            null /* no converter */, 136);

    Property[] ALL = new Property[] {
            RESPONSIVE
	};
}
