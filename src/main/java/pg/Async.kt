package pg

import java.util.concurrent.Executors

private val background = Executors.newSingleThreadExecutor()

/** Runs the work on the app's background thread, one piece of work after another. */
fun async(work: () -> Unit) {
    background.execute(work)
}
