/*
 * Five sky states, in order from clear through cloudy to fog.
 */
package cz.torrezo.weather

enum class Sky { CLEAR, FAIR, PARTLY, CLOUDY, FOG }
