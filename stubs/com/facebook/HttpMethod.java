/*
 * A plain stand-in for the Facebook SDK's HttpMethod enum (part of the sign-in service stand-in:
 * Facebook sign-in is an outside service that this project cannot use).
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
