/*
 * A shared function that returns null for any argument.
 */
package cz.torrezo.weather

internal class SearchPlaceItemNullType : (Any?) -> Nothing? {
    override operator fun invoke(obj: Any?): Nothing? {
        return null
    }
    companion object {
        val INSTANCE = SearchPlaceItemNullType()
    }
}
