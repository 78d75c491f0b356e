/*
 * Three network choices, each carrying the label shown for it.
 */
package cz.torrezo.weather

enum class Background(val label: String) { OFF("Off"), WIFI("Wi-Fi only"), ANY("Any network") }
