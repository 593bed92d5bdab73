/*
 * Holds one location match: its coordinates, document id and geohash.
 */
package com.alvomex.merosathi.ui.filters

class LocationUser(var lat: Double = 0.0, var long: Double = 0.0, var id: String = "", var geoHash: String = ""): Any() {
}
