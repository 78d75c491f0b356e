/*
 * A content-type function that gives every lazy item the type null.
 */
package cz.torrezo.weather

val NullContentType: (Any?) -> Any? = { null }
