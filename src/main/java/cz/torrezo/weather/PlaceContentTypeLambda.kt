/*
 * Turns a per-place content-type selector into an index-based lookup over items.
 */
package cz.torrezo.weather

fun placeContentTypeLambda(
    contentType: Place.() -> Any?,
    items: List<Place>,
): (Int) -> Any? = { contentType(items[it]) }
