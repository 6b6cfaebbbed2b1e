/*
 * Makes AppStorageImpl refer to app.storage.LocalDataStorage here.
 */
package localstorage

typealias AppStorageImpl = app.storage.LocalDataStorage
