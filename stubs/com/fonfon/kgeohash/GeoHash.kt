// Stand-in for kgeohash's GeoHash (com.fonfon.kgeohash), written from the app's call sites.
package com.fonfon.kgeohash

/** The standard base-32 geohash of a point, charsCount characters long (longitude bit first). */
class GeoHash(lat: Double, lon: Double, charsCount: Int) {
    private val hash: String

    init {
        val latRange = doubleArrayOf(-90.0, 90.0)
        val lonRange = doubleArrayOf(-180.0, 180.0)
        val text = StringBuilder()
        var even = true
        var bits = 0
        var value = 0
        while (text.length < charsCount) {
            val range = if (even) lonRange else latRange
            val coordinate = if (even) lon else lat
            val middle = (range[0] + range[1]) / 2
            value = value shl 1
            if (coordinate >= middle) {
                value = value or 1
                range[0] = middle
            } else {
                range[1] = middle
            }
            even = !even
            if (++bits == 5) {
                text.append(BASE32[value])
                bits = 0
                value = 0
            }
        }
        hash = text.toString()
    }

    override fun toString(): String = hash

    private companion object {
        const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"
    }
}
