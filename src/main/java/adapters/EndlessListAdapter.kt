package adapters

import app.adapter.BaseEndlessListAdapter
import kotlin.reflect.KClass
import resource.Resource

/** The endless list under the names that the music's list gives its rows and its data. */
open class EndlessListAdapter<T>(
    defaultViewHolderProvider: List<Pair<Int, KClass<*>>>,
    emptyLoaderProvider: Pair<Int, KClass<*>>,
    onClick: (T, Int) -> Unit
) : BaseEndlessListAdapter<T>(emptyLoaderProvider, defaultViewHolderProvider, onClick) {
    val data: Data<T> get() = Data(currentResource().data)

    fun submit(resource: Resource<T>) = submitResource(resource)

    class Data<T>(val items: List<T>)
}
