package wall

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import tn.WallWidget

/**
 * The rows with [item]'s latest value put in at [index] (or at the end, where they are fewer). An
 * [optional] row is left out while it has no value; a row that is not optional holds the rows back
 * until it has one.
 */
fun LiveData<List<WallWidget>>.insertItem(item: LiveData<out WallWidget?>, index: Int, optional: Boolean = true): LiveData<List<WallWidget>> =
    MediatorLiveData<List<WallWidget>>().also { rows ->
        val update = {
            val shown = value.orEmpty()
            val extra = item.value
            if (extra != null) rows.value = shown.toMutableList().apply { add(minOf(index, size), extra) }
            else if (optional) rows.value = shown
        }
        rows.addSource(this) { update() }
        rows.addSource(item) { update() }
    }

fun LiveData<List<WallWidget>>.insertOptionalItem(item: LiveData<out WallWidget?>, index: Int) = insertItem(item, index, true)
