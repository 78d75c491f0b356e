/*
 * Lists the precipitation kinds, with NONE meaning no precipitation.
 */
package cz.torrezo.weather

enum class Precip {
    NONE, RAIN, SLEET, SNOW
}
