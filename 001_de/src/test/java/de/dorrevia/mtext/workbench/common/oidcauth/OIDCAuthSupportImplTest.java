/*
 * Sends an OIDCAuthSupportImpl.refreshToken request to a local HTTP server on a free port. The
 * server records the request body and answers with an access token but no refresh token. The test
 * checks that the refresh token was sent form-encoded and that the old refresh token is kept.
 */
package de.dorrevia.mtext.workbench.common.oidcauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class OIDCAuthSupportImplTest {

    @Test
    void refreshSendsTheTokenFormEncodedAndKeepsItWhenNoNewOneComes() throws Exception {
        final AtomicReference<String> body = new AtomicReference<String>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            body.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The server keeps the refresh token, so it sends no new one.
            byte[] response = "{\"access_token\":\"a2\",\"expires_in\":300}".getBytes(StandardCharsets.UTF_8);
            // The length given must be the byte count of the body that is written next.
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
        server.start();
        try {
            OIDCAuthSupportImpl support = new OIDCAuthSupportImpl();
            support.refreshToken("http://127.0.0.1:" + server.getAddress().getPort() + "/token",
                    "http://localhost/cb", "client", null, "r+1/x=");

            // r+1/x= holds +, / and =, which form encoding turns into %2B, %2F and %3D; the
            // trailing & shows that another parameter follows.
            assertTrue(body.get().contains("refresh_token=r%2B1%2Fx%3D&"), body.get());
            assertEquals("a2", support.getOIDCTokenInfo().getAccessToken());
            assertEquals("r+1/x=", support.getOIDCTokenInfo().getRefreshToken());
        }
        finally {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
