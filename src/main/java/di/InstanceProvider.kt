package di

/** A view model's provider, as the friends list is handed it. */
typealias InstanceProvider<T> = javax.inject.Provider<T>
