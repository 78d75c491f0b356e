package cz.torrezo.weather

/**
 * A source's value at a time, and by how much it deviates.
 */
class Deviation(val source: Source, val time: Long, val value: Float, val by: Float)
