/*
 * Immutable holder of three strings: model, domain and detail.
 */
package cz.torrezo.weather

class Grid(
    val model: String,
    val domain: String,
    val detail: String,
)
