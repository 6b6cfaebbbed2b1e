package app.disposables

import sd.b_2
import sd.c_2

interface Disposer {

    fun addDisposables(vararg disposable: c_2) {
        trash.d(*disposable)
    }
    fun clearDisposables() = trash.e()

    companion object {
        // Each call builds a separate DisposerImpl.
        fun create(): Disposer {
            return DisposerImpl()
        }
    }

    val trash: b_2

}
