/*
 * A sealed span type with start, end and byte index, subtyped as timed (carrying a timestamp) or
 * tagged (carrying a hashtag).
 */
package app.model

sealed class Segment(val start: Int, val end: Int, val byteIndex: Int) {

    class TimedSegment(start: Int, end: Int, byteIndex: Int, val timestamp: Long)
        : Segment(start, end, byteIndex)

    class TaggedSegment(start: Int, end: Int, byteIndex: Int, val hashTag: String)
        : Segment(start, end, byteIndex)
}
