package cz.torrezo.weather

import android.graphics.Bitmap

/** One frame of the composite, decoded and ready to draw. */
class RadarFrame(val time: Long, val bitmap: Bitmap)
