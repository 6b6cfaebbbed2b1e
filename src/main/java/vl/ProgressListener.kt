package vl

/** Hears an upload's progress, from 0.0 to 1.0. */
fun interface ProgressListener {
    fun onProgress(progress: Double)
}
