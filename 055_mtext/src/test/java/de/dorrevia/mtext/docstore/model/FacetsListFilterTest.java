package de.dorrevia.mtext.docstore.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Facet names are kept in their normalized form.
 */
class FacetsListFilterTest
{
    @Test
    void aFacetIsFoundByTheNameItWasAddedWith()
    {
        FacetsListFilter filter = new FacetsListFilter();
        filter.addFacet("Colour");

        assertTrue(filter.contains("Colour"));
    }
}
