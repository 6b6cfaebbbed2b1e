package extensions

import androidx.lifecycle.LiveData

/** Whether nothing has been set on the data yet (or null was). */
fun LiveData<*>.hasNoValue() = value == null
