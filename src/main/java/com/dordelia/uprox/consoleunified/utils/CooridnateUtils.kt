/*
 * Turns an event's decimal latitude and longitude into a bracketed string of hemisphere letter,
 * whole degrees and decimal minutes, with longitude first.
 */
package com.dordelia.uprox.consoleunified.utils

import com.dordelia.uprox.consoleunified.domain.pojo.EventLocation

fun convertToSIAFormat(coordinates: EventLocation): String {
    val longitude = coordinates.longitude
    val longitudeDirection = if (longitude < 0) "W" else "E"
    val longitudeAbs = Math.abs(longitude)
    val longitudeDegrees = longitudeAbs.toInt()
    // The fractional degrees times 60 give minutes; for example -73.5 gives W, 73 degrees and 30.0
    // minutes.
    val longitudeMinutes = (longitudeAbs - longitudeDegrees) * 60

    val latitude = coordinates.latitude
    val latitudeDirection = if (latitude < 0) "S" else "N"
    val latitudeAbs = Math.abs(latitude)
    val latitudeDegrees = latitudeAbs.toInt()
    val latitudeMinutes = (latitudeAbs - latitudeDegrees) * 60

    // Format minutes correctly to three decimal places using '.' as decimal separator
    val formattedLongitudeMinutes = String.format("%.3f", longitudeMinutes).replace(",", ".")
    val formattedLatitudeMinutes = String.format("%.3f", latitudeMinutes).replace(",", ".")

    // Degrees are zero-padded to three digits here and to two for latitude, so -73.5 becomes
    // X073W30.000.
    val formattedLongitude = "X${longitudeDegrees.toString().padStart(3, '0')}${longitudeDirection}${formattedLongitudeMinutes}"
    val formattedLatitude = "Y${latitudeDegrees.toString().padStart(2, '0')}${latitudeDirection}${formattedLatitudeMinutes}"

    // Latitude 40.75 with that longitude yields [X073W30.000][Y40N45.000].
    return "[${formattedLongitude}][${formattedLatitude}]"
}
