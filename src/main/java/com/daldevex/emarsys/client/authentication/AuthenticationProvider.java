/*
 * Declares one call that yields an authentication token string.
 */
package com.daldevex.emarsys.client.authentication;

interface AuthenticationProvider {

    String getAuthToken();
}
