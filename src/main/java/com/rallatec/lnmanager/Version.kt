package com.rallatec.lnmanager

class Version(val version: String) : Comparable<Version> {


    override operator fun compareTo(other: Version): Int {
        // Match only the Regex - (#).(#).(..), or a single number
        val versionRegex = Regex("(\\d+\\.)*\\d+")

        // Split the version String (by .) into Int array
        val thisParts = versionRegex.find(this.version)?.value.toString().split(".").map { it.toInt() }

        // For either string, a value with no number at all (such as "") gives "null" here, and
        // toInt then throws NumberFormatException.
        val thatParts = versionRegex.find(other.version)?.value.toString().split(".").map { it.toInt() }

        // Parts compare as numbers, so 1.10 sorts above 1.9. Equal leading parts fall back to the
        // number of parts, so "1.2" sorts below "1.2.0", and then to raw length.
        for (i in 0..Math.min(thisParts.size, thatParts.size) - 1) {
            if (thisParts[i] < thatParts[i])
                return -1
            if (thisParts[i] > thatParts[i])
                return 1
        }

        if (thisParts.size != thatParts.size)
            return thisParts.size.compareTo(thatParts.size)

        //Check the length of the worded symbol
        if(this.version.length < other.version.length){
            return -1
        } else if(this.version.length > other.version.length){
            return 1
        }
        return 0
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other == null -> false
            other !is Version -> false
        // Compare the raw version strings
            else -> {
                version == other.version
            }
        }
    }
}
