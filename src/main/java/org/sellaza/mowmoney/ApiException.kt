/*
 * Carries the server's error text, or a status fallback, from Api requests.
 */
package org.sellaza.mowmoney

class ApiException(message: String) : Exception(message)
