/*
 * Request kinds a RequestConfig can carry; NONE is its default.
 */
package com.solvevia.pool.util;

public enum RequestType {
    NONE,
    GET,
    POST_FORM,
    POST_WWW_FORM,
    POST_JSON,
    JSON,
    BINARY,
    UPLOAD,
    UPLOAD_FILE,
    PUT
}
