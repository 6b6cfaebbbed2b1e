package storage

/** Small data that the app keeps on the device, as ServiceModule names it. */
typealias AppStorage = app.storage.LocalDataStorage
