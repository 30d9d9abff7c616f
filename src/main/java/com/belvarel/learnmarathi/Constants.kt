/*
 * Process-wide mutable holders for location and network details, unset until other code assigns
 * them.
 */
package com.belvarel.learnmarathi

object Constants {

    var LATITUDE: Double = 0.0

    var LONGITUDE: Double = 0.0

    var CITY = ""

    var CONTINENT = ""

    var COUNTRY = ""

    var CURRENCY = ""

    var IP = ""

    var ISP = ""

    var REGION = ""

    var TIMEZONE = ""

    var ZIP = ""

}
