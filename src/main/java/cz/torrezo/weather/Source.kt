/*
 * Lists the forecast sources that can be chosen. Each has an id, a short label, a provider name, a
 * longer description and zero or more grids. The settings save only the id and find the source
 * again by matching it against Source.entries. Changing an id therefore sends a saved choice back
 * to YR. The other strings are free text.
 */
package cz.torrezo.weather

// The model behind a set of numbers, with the grids it is served on.
enum class Source(
    val id: String,
    val label: String,
    val provider: String,
    val about: String,
    val grids: List<Grid> = emptyList(),
) {
    /**
     * YR passes no grids and so keeps the empty default, unlike every other entry.
     */
    YR("yr", "yr.no", "MET Norway", "MET Norway's Locationforecast, the forecast behind yr.no. " +
        "Worldwide, hourly for about two and a half days, then six-hourly to nine days."),

    /**
     * ALADIN is the only source with two grids, with the finer grid listed first.
     */
    ALADIN("aladin", "ALADIN", "ČHMÚ", "The Czech Hydrometeorological Institute's limited-area " +
        "model: 1 km over Czechia, 2.3 km over central Europe, 72 hours, a run every six hours.",
        listOf(Grid("chmi_aladin_cz_1km", "chmi_aladin_cz_1km", "1 km"),
               Grid("chmi_aladin_central_europe_2km", "chmi_aladin_central_europe_2km", "2.3 km"))),

    /**
     * In this grid the first two strings differ, as in the other ICON grids and GFS; the remaining
     * grids repeat one string twice.
     */
    ICON_D2("icon-d2", "ICON-D2", "DWD", "The German weather service's convection-resolving model " +
        "for Germany and its neighbours: 2 km, 48 hours, a run every three hours.",
        listOf(Grid("icon_d2", "dwd_icon_d2", "2 km"))),

    ICON_EU("icon-eu", "ICON-EU", "DWD", "DWD's model for Europe: 7 km, five days, a run every " +
        "three hours.", listOf(Grid("icon_eu", "dwd_icon_eu", "7 km"))),

    ICON("icon", "ICON", "DWD", "DWD's global model: 13 km, seven and a half days, a run every " +
        "six hours.", listOf(Grid("icon_global", "dwd_icon", "13 km"))),

    ECMWF("ecmwf", "ECMWF", "ECMWF", "The European Centre's IFS, the reference for the medium " +
        "range: 9 km, worldwide, fifteen days, a run every six hours.",
        listOf(Grid("ecmwf_ifs", "ecmwf_ifs", "9 km"))),

    AIFS("aifs", "AIFS", "ECMWF", "ECMWF's machine-learned model, trained on forty years of " +
        "analyses rather than built from physics: a quarter of a degree, fifteen days, six-hourly " +
        "steps. No gusts.",
        listOf(Grid("ecmwf_aifs025_single", "ecmwf_aifs025_single", "0.25°"))),

    GFS("gfs", "GFS", "NOAA", "The United States' global model: 13 km, worldwide, sixteen days, a " +
        "run every six hours.", listOf(Grid("gfs_global", "ncep_gfs013", "13 km"))),
}
