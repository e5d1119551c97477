/*
 * Checks that PoolHelper.createRequest builds an OkHttp request shaped by the RequestType of a
 * single RequestConfig, reading bodies back through an okio Buffer. It also checks the network,
 * error-message and log2 helpers.
 */
package com.solvevia.pool.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvevia.pool.core.network.NetworkStatus;

import org.junit.Test;

import java.util.Collections;

import okhttp3.Request;
import okio.Buffer;

public class PoolHelperTest {

    /**
     * Writes the request body into a buffer and decodes it as UTF-8. It is only called on request
     * types that carry a body, since an OkHttp GET has none.
     */
    private static String body(Request request) throws Exception {
        Buffer buffer = new Buffer();
        request.body().writeTo(buffer);
        return buffer.readUtf8();
    }

    /**
     * Every field is set at once, so each type's asserts show which fields it uses: GET puts
     * params into the query, POST_JSON sends jsonString, and BINARY and PUT send the content bytes
     * 65 and 66, read back as "AB".
     */
    private static RequestConfig config(RequestType type) {
        return new RequestConfig("http://host/path")
                .setType(type)
                .setHeaders(Collections.singletonMap("X-Key", "k"))
                .setParams(Collections.singletonMap("a b", "c&d"))
                .setJsonString("{\"n\":1}")
                .setContent(new byte[]{65, 66});
    }

    @Test
    public void createRequestBuildsEachType() throws Exception {
        Request get = PoolHelper.createRequest(config(RequestType.GET));
        assertEquals("GET", get.method());
        assertEquals("c&d", get.url().queryParameter("a b"));
        assertEquals("k", get.header("X-Key"));

        Request form = PoolHelper.createRequest(config(RequestType.POST_WWW_FORM));
        // Form encoding turns the space into %20 and & into %26, so the pair a b / c&d becomes
        // a%20b=c%26d.
        assertEquals("a%20b=c%26d", body(form));
        assertEquals("application/x-www-form-urlencoded", form.body().contentType().toString());

        Request json = PoolHelper.createRequest(config(RequestType.POST_JSON));
        assertEquals("POST", json.method());
        assertEquals("{\"n\":1}", body(json));
        // Type and subtype are compared separately, so a charset parameter on the media type would
        // not fail this check.
        assertEquals("application", json.body().contentType().type());
        assertEquals("json", json.body().contentType().subtype());

        assertEquals("AB", body(PoolHelper.createRequest(config(RequestType.BINARY))));

        // For UPLOAD, paramString becomes the filename of the part named file, and each param
        // becomes its own form part.
        Request upload = PoolHelper.createRequest(config(RequestType.UPLOAD).setParamString("a.jpg"));
        String multipart = body(upload);
        assertTrue(multipart.contains("name=\"a b\"") && multipart.contains("c&d"));
        assertTrue(multipart.contains("name=\"file\"; filename=\"a.jpg\"") && multipart.contains("AB"));

        Request put = PoolHelper.createRequest(config(RequestType.PUT));
        assertEquals("PUT", put.method());
        assertEquals("AB", body(put));
    }

    @Test
    public void networkAndErrorRules() {
        NetworkStatus status = new NetworkStatus();
        // A null status and a fresh NetworkStatus, whose isConnected is false, both count as
        // invalid.
        assertFalse(PoolHelper.isValidNetwork(null));
        assertFalse(PoolHelper.isValidNetwork(status));
        status.isConnected = true;
        assertTrue(PoolHelper.isValidNetwork(status));
        assertTrue(PoolHelper.isValidMsgError(""));
        // The empty message counts as valid, but a message starting with a newline and No network
        // does not.
        assertFalse(PoolHelper.isValidMsgError("\nNo network"));
        // log2 returns a floating-point value, so 3 is compared within 1e-9.
        assertEquals(3, PoolHelper.log2(8), 1e-9);
    }
}
