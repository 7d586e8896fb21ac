package de.dorrevia.mtext.tonic.render.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A form's encoding is written as the enctype attribute that browsers submit with.
 */
class JSoupHtmlBuilderTest {

    @Test
    void writesFormEncodingAsEnctype() throws Exception {
        JSoupHtmlBuilder builder = new JSoupHtmlBuilder(null);
        builder.html();

        HTMLBuilder.Tag form = builder.form(new HTMLForm("upload", "/send", HTMLForm.FormEncoding.MULTIPART_MESSAGE,
                HTMLForm.HTTPMethod.POST));

        assertEquals("multipart/form-data", form.getAttributeValue("enctype"));
    }
}
