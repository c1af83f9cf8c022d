package dev.velberen.compass

enum class Cardinal(val letter: String, val degree: Float) {
    NORTH("N", 0f),
    EAST("E", 90f),
    SOUTH("S", 180f),
    WEST("W", 270f);

    companion object {
        // The 90° centred on each direction: 315 to 44 north, 45 to 134 east...
        fun fromDegree(degree: Int): Cardinal = values()[(degree + 45) % 360 / 90]
    }
}
