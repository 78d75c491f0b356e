package cz.torrezo.weather

/**
 * State of the observation fetch.
 */
data class Measured(
    val observed: Observed? = null,
    /** A fetch is in flight. */
    val loading: Boolean = false,
    /** Message from the last fetch, if it failed. */
    val error: String? = null,
    /** Nothing to show. */
    val none: Boolean = false,
    /** Unix time last asked for; `0` when none yet. */
    val asked: Long = 0L,
)
