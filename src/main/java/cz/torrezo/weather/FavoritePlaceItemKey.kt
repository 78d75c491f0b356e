/*
 * Maps a list index to the key of the place at that index.
 */
package cz.torrezo.weather

internal class FavoritePlaceItemKey(
    private val key: (Place) -> Any,
    private val items: List<Place>
) : (Int) -> Any {

    override operator fun invoke(it: Int): Any = this.key(items[it])
}
