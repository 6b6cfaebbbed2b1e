package errors

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import hj.PagedList
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** A failure as the app shows it: the server's code and message where it answered, else the cause's. */
object ErrorMapper {
    fun map(error: Throwable): BasicError = BasicError(error)

    /** What [combine] makes of the latest values of [first] and [second], each time either changes. */
    fun <A, B, R> combineLatest(first: LiveData<A>, second: LiveData<B>, combine: (A?, B?) -> R): LiveData<R> =
        MediatorLiveData<R>().apply {
            addSource(first) { value = combine(it, second.value) }
            addSource(second) { value = combine(first.value, it) }
        }

    /** Adds the next [page] to the pages that [list] holds. */
    fun <T> appendPage(list: MutableLiveData<PagedList<T>>, page: PagedList<T>) {
        list.value = PagedList(list.value?.items.orEmpty() + page.items, page.nextPage)
    }
}
