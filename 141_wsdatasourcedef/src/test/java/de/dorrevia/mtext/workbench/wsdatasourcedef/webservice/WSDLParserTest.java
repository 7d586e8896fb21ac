/*
 * Serves a WSDL from a local HTTP server and checks that WSDLParser.getInfo, given its URL,
 * returns port types whose operations carry input parameter names and type names without prefix.
 * The first test uses the quote.wsdl test resource, and the second uses an inline document-style
 * description whose parameters come from the schema element that the input message refers to.
 */
package de.dorrevia.mtext.workbench.wsdatasourcedef.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** A web service data source lists the operations and request parameters that its WSDL names. */
class WSDLParserTest {

    @Test
    void readsOperationsAndParametersFromTheServiceDescription() throws Exception {
        byte[] wsdl;
        try (InputStream in = getClass().getResourceAsStream("/quote.wsdl")) {
            // The bytes are read once, so the server can send them with a known length on every
            // request.
            wsdl = in.readAllBytes();
        }
        HttpServer server = serve(wsdl);
        try {
            // The URL uses the port the server actually bound, since it was created on port 0.
            List<WebServiceServiceInfo> services = WSDLParser.getInfo("http://127.0.0.1:" + server.getAddress().getPort() + "/quote");
            assertEquals(1, services.size());
            WebServiceOperationInfo operation = services.get(0).getOperations().get(0);
            assertEquals("getQuote", operation.getName());
            assertEquals(2, operation.getParameters().size());
            for (WebServiceParameterInfo parameter : operation.getParameters()) {
                // The loop checks each parameter whatever its order: customer must be typed string
                // and any other one int.
                assertEquals("customer".equals(parameter.getName()) ? "string" : "int", parameter.getDataType());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    void readsDocumentStyleDescriptionWithNotificationOperation() throws Exception {
        // Both messages point at the GetQuote element; getQuote has only an input, and quoteLogged
        // has only an output.
        byte[] wsdl = ("<definitions targetNamespace='urn:q' xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:tns='urn:q'"
                + " xmlns:xsd='http://www.w3.org/2001/XMLSchema'><types><xsd:schema targetNamespace='urn:q'>"
                + "<xsd:element name='GetQuote'><xsd:complexType><xsd:sequence><xsd:element name='customer' type='xsd:string'/>"
                + "<xsd:element name='amount' type='xsd:int'/></xsd:sequence></xsd:complexType></xsd:element></xsd:schema></types>"
                + "<message name='In'><part name='body' element='tns:GetQuote'/></message>"
                + "<message name='Logged'><part name='body' element='tns:GetQuote'/></message>"
                + "<portType name='QuotePortType'><operation name='getQuote'><input message='tns:In'/></operation>"
                + "<operation name='quoteLogged'><output message='tns:Logged'/></operation></portType></definitions>").getBytes("UTF-8");
        HttpServer server = serve(wsdl);
        try {
            List<WebServiceOperationInfo> operations = WSDLParser.getInfo("http://127.0.0.1:" + server.getAddress().getPort() + "/quote").get(0).getOperations();
            assertEquals(2, operations.size());
            assertEquals(2, operations.get(0).getParameters().size());
            // quoteLogged has no input message and so lists no parameters, while getQuote gets
            // customer and amount from the element's sequence.
            assertEquals(0, operations.get(1).getParameters().size());
        } finally {
            server.stop(0);
        }
    }

    /** Serves the given description at /quote on a free local port; the caller stops the server. */
    private static HttpServer serve(byte[] wsdl) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/quote", exchange -> {
            // The content length is sent up front, and closing the body stream ends the exchange.
            exchange.sendResponseHeaders(200, wsdl.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wsdl);
            }
        });
        server.start();
        return server;
    }
}
