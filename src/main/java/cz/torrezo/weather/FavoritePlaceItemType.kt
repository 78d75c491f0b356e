/*
 * Maps a list index to the content type of the place at that index.
 */
package cz.torrezo.weather

internal class FavoritePlaceItemType(
    private val contentType: (Place) -> Any?,
    private val items: List<Place>
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = this.contentType(items[index])
}
