/*
 * The verbs HttpRequest.send supports: GET with a query string and POST with a form body.
 */
package com.nornevia.util;

public enum HttpMethod {
	GET, POST
}
