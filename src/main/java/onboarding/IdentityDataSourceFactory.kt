/*
 * Returns the given data source factory unchanged; used as PlayerFactory's default wrapper.
 */
package onboarding

import androidx.media3.datasource.DataSource

object IdentityDataSourceFactory : (DataSource.Factory) -> DataSource.Factory {
    override fun invoke(
        it: DataSource.Factory,
    ): DataSource.Factory = it
}
