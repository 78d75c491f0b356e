/*
 * Turns a per-place key selector into an index-based key lookup over items.
 */
package cz.torrezo.weather

fun placeKeyLambda(
    key: Place.() -> Any,
    items: List<Place>,
): (Int) -> Any = { key(items[it]) }
