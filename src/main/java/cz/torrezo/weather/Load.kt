package cz.torrezo.weather

/**
 * One snapshot of the forecast screen's state.
 *
 *  - [forecast] is the loaded forecast, if any.
 *  - [loading] is true while a load is in progress.
 *  - [error] is the error message, if any.
 *  - [asked] identifies the latest request.
 */
data class Load(
    val forecast: Forecast? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val outside: Boolean = false,
    val asked: Long = 0
)
