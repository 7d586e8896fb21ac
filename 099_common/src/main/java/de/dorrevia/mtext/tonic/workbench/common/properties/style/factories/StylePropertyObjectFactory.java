/*
 * Turns style DOM pieces into editor-side property objects. One method maps an element matcher to
 * an additional property object that shows the matcher's criterion under a fixed name. The other
 * hands a style property to the factory that PropertyObjectFactories holds for the property's
 * value type. Both return null when nothing fits, so callers must check the result.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.factories;

import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementIdMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementIndexMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.InlineFieldTypeMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ParNumberingLevelMatcher;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalFieldTypePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalIDPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalIndexPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalNumberingLevelPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleStyleObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyObject;

public class StylePropertyObjectFactory
{
    protected static AdditionalPropertyObject createAdditionalMatcherProperty(ElementMatcher elementMatcher,
        IStyleStyleObject styleObject)
    {
            // Branches are tried in order and the first matching one wins. A matcher of any other
            // kind leaves this null.
            AdditionalPropertyObject additionalMatcherPropertyObject = null;
            if (elementMatcher instanceof ElementIdMatcher)
            {
                additionalMatcherPropertyObject = new AdditionalIDPropertyObject(styleObject, "ID",
                    ((ElementIdMatcher)elementMatcher).getId());
            }
            else if (elementMatcher instanceof ElementIndexMatcher)
            {
                // The index object gets the matcher's toString text rather than a value read from
                // a dedicated getter.
                additionalMatcherPropertyObject = new AdditionalIndexPropertyObject(styleObject, "Index",
                    elementMatcher.toString());
            }
            else if (elementMatcher instanceof ParNumberingLevelMatcher && styleObject.getStyle() instanceof ParStyle)
            {
                additionalMatcherPropertyObject = new AdditionalNumberingLevelPropertyObject(styleObject,
                    "NumberingLevel", ((ParNumberingLevelMatcher)elementMatcher).getNumberingLevel());
            }
            else if (elementMatcher instanceof InlineFieldTypeMatcher && styleObject.getStyle() instanceof InlineFieldStyle)
            {
                additionalMatcherPropertyObject = new AdditionalFieldTypePropertyObject(styleObject,
                    "FieldType", ((InlineFieldTypeMatcher)elementMatcher).getTypes());
            }
            return additionalMatcherPropertyObject;
        }

        protected static PropertyObject createPropertyObject(Property property, PropertyValues properties,
        IStyleObject parent)
    {
        // Lookup is by property.getType(). A type without a registered factory yields null rather
        // than an exception.
        PropertyObjectFactories.PropertyObjectFactory propertyObjectFactory = PropertyObjectFactories.getFactory(property.getType());
        return(propertyObjectFactory != null ? propertyObjectFactory.createPropertyObject(property, properties, parent)
            : null);
    }
}
