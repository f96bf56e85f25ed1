/*
 * Unchecked exception that FetcherApi throws when a request does not succeed.
 */
package com.galvitec.followers.Network

class ApiException(message: String): RuntimeException(message)
