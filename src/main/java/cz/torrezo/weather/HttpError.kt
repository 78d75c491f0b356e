/*
 * IOException for a non-success status, keeping its code and response text.
 */
package cz.torrezo.weather

import java.io.IOException

class HttpError(val code: Int, val body: String) : IOException("HTTP $code")
