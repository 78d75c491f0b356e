package cz.torrezo.weather

/** One day: its span, its long and short labels and its summary text. */
internal class Day(val start: Long, val end: Long, val label: String,
                  val short: String, val summary: String)
