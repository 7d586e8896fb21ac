/*
 * Exposes AbstractTextAnalysisServlet's behaviour under the "analyze" path.
 */
package de.dorrevia.mtext.tonic.servlet;

import jakarta.ws.rs.Path;

@Path("analyze")
public class TextAnalysisServlet extends AbstractTextAnalysisServlet {
}
