/*
 * Checks the mapping between stored type names and Java classes in both directions.
 */
package de.dorrevia.moms.configuration.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

class BaseParameterTest
{
    @Test
    void storedTypeNamesMapToJavaTypesAndBack()
    {
        Parameter parameter = new Parameter();
        parameter.setType("character");
        assertEquals(String.class, parameter.getJavaType());

        // Lookup by name matches "character", "TIMESTAMP" and "long" whatever their case, while
        // getType answers with capitalised names such as "Long" and "Timestamp".
        assertEquals(Date.class, BaseParameter.getJavaType("TIMESTAMP"));
        assertEquals("Long", BaseParameter.getType(BaseParameter.getJavaType("long")));
        assertEquals("Timestamp", BaseParameter.getType(Date.class));
    }

    @Test
    void unknownNamesAndClassesGiveNull()
    {
        // Only stored names and exact classes map: a Java name like "String", the primitive int
        // and java.sql.Timestamp, a subclass of Date, all give null.
        assertNull(BaseParameter.getJavaType("String"));
        assertNull(BaseParameter.getJavaType(null));
        assertNull(BaseParameter.getType(int.class));
        assertNull(BaseParameter.getType(java.sql.Timestamp.class));
    }
}
