package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;
import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;

import java.util.List;

/**
 * Property handler to set and get properties for the target pages of a marking.
 * 
 *
 */
public class TargetPagesPropertyHelper
{
    // target page properties
    protected static final String PROPERTY_FRONT_PAGES = "front_pages";

    protected static final String PROPERTY_BACK_PAGES = "back_pages";

    protected static final String PROPERTY_LAST_FRONT_PAGE = "last_front_page";

    protected static final String PROPERTY_LAST_BACK_PAGE = "last_back_page";

    protected static final String PROPERTY_PAGE_NUMBERS = "page_numbers";

    /**
     * Resolved once, when the class is loaded, from the message bundle.
     */
    protected static final String CATEGORY_PAGE_POSITIONS = Messages.getString("TargetPagesPropertyHelper.TargetPages");

    /**
     * Adds the page positions properties to the property source.
     * 
     * @param propertiesTable The current properties table.
     */
    public static void addPropertyDescriptors(List<Object[]> propertiesTable)
    {
        // Each row is {id, category, descriptor}, the same layout the property sources use.
        propertiesTable.add(new Object[] {
                PROPERTY_FRONT_PAGES, CATEGORY_PAGE_POSITIONS,
                new BooleanPropertyDescriptor(PROPERTY_FRONT_PAGES, Messages.getString("TargetPagesPropertyHelper.FrontPages")) });

        propertiesTable.add(new Object[] {
                PROPERTY_BACK_PAGES, CATEGORY_PAGE_POSITIONS,
                new BooleanPropertyDescriptor(PROPERTY_BACK_PAGES, Messages.getString("TargetPagesPropertyHelper.BackPages")) });

        propertiesTable.add(new Object[] {
                PROPERTY_LAST_FRONT_PAGE, CATEGORY_PAGE_POSITIONS,
                new BooleanPropertyDescriptor(PROPERTY_LAST_FRONT_PAGE, Messages.getString("TargetPagesPropertyHelper.LastFrontPage")) });

        propertiesTable.add(new Object[] {
                PROPERTY_LAST_BACK_PAGE, CATEGORY_PAGE_POSITIONS,
                new BooleanPropertyDescriptor(PROPERTY_LAST_BACK_PAGE, Messages.getString("TargetPagesPropertyHelper.LastBackPage")) });

        propertiesTable.add(new Object[] {
                PROPERTY_PAGE_NUMBERS, CATEGORY_PAGE_POSITIONS,
                new PageNumbersPropertyDescriptor(PROPERTY_PAGE_NUMBERS, Messages.getString("TargetPagesPropertyHelper.Pages")) });
    }

    /**
     * Checks if the specified property id is a page positions property.
     * 
     * @param id The property id to be checked.
     * @return true=The property is a page positions property.
     */
    public static boolean isValidPageOccurencesId(Object id)
    {
        // Must cover every id added in addPropertyDescriptors, because the property sources use it
        // to decide which ids they handle.
        if (PROPERTY_FRONT_PAGES.equals(id) || PROPERTY_BACK_PAGES.equals(id) || PROPERTY_LAST_BACK_PAGE.equals(id)
                || PROPERTY_LAST_FRONT_PAGE.equals(id) || PROPERTY_PAGE_NUMBERS.equals(id)) {
            return true;
        }

        return false;
    }

    /**
     * Gets the property value for the specified id.
     * 
     * @param id The property id to be edited.
     * @param positions The page positions to be edited.
     * 
     * @return The property value.
     */
    public static Object getPropertyValue(Object id, PagePositionConfiguration positions)
    {
        // The flags use the same encoding as the other boolean properties: 0 for true, 1 for
        // false. Null positions or an unknown id yield an empty string.
        if (positions != null) {
            if (PROPERTY_FRONT_PAGES.equals(id)) {
                return (positions.getSheetFrontPages() ? Integer.valueOf(0) : Integer.valueOf(1));
            }
            else if (PROPERTY_BACK_PAGES.equals(id)) {
                return (positions.getSheetBackPages() ? Integer.valueOf(0) : Integer.valueOf(1));
            }
            else if (PROPERTY_LAST_BACK_PAGE.equals(id)) {
                return (positions.getLastSheetBackPage() ? Integer.valueOf(0) : Integer.valueOf(1));

            }
            else if (PROPERTY_LAST_FRONT_PAGE.equals(id)) {
                return (positions.getLastSheetFrontPage() ? Integer.valueOf(0) : Integer.valueOf(1));

            }
            else if (PROPERTY_PAGE_NUMBERS.equals(id)) {
                // A new copy is built on every call, so the dialog edits never touch the
                // configuration directly.
                PageNumbersPropertyValue value = new PageNumbersPropertyValue(positions);
                return value;
            }
        }

        return "";
    }

    /**
     * Sets the page positions.
     * 
     * @param id The property id.
     * @param positions The page positions.
     * @param value The property value.
     */
    public static void setPropertyValue(Object id, PagePositionConfiguration positions, Object value)
    {
        if (positions != null) {
            if (PROPERTY_FRONT_PAGES.equals(id)) {
                // The value must be an Integer, or the cast throws ClassCastException. Only 0 sets
                // the flag to true.
                positions.setSheetFrontPages(((Integer)value).equals(0));
            }
            else if (PROPERTY_BACK_PAGES.equals(id)) {
                positions.setSheetBackPages(((Integer)value).equals(0));
            }
            else if (PROPERTY_LAST_BACK_PAGE.equals(id)) {
                positions.setLastSheetBackPage(((Integer)value).equals(0));

            }
            else if (PROPERTY_LAST_FRONT_PAGE.equals(id)) {
                positions.setLastSheetFrontPage(((Integer)value).equals(0));

            }
            else if (PROPERTY_PAGE_NUMBERS.equals(id)) {
                // A null value, as returned when the dialog is cancelled, leaves the page numbers
                // unchanged.
                PageNumbersPropertyValue propValue = (PageNumbersPropertyValue)value;
                if (propValue != null) {
                    // The configuration takes the property value's own lists, not copies.
                    positions.setFixPositions(propValue.getFixNumbers());
                    positions.setStartAndIntervals(propValue.getIntervals());
                }
            }
        }
    }
}
