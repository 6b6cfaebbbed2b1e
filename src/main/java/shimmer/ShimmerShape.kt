package shimmer

/** The shape that a loading placeholder is drawn in. */
enum class ShimmerShape { CIRCLE, OVAL, ROUND_RECT }
