package org.apache.fop.render.intermediate;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * a document handler maker with a priority. Of several makers for one MIME type, the
 * RendererFactory keeps the one with the highest priority; a maker without one has priority 0, and
 * of equal priorities the one registered last is kept.
 */
public interface IFDocumentHandlerMakerPriority {

    /** @return the priority of the maker */
    int getPriority();
}
