/*
 * A function object that builds a DataRepository around the given IDataManager.
 */
package com.fenroro.connect.dao

internal object DataRepositoryFactory : (IDataManager) -> DataRepository {
    override fun invoke(dataManager: IDataManager) = DataRepository(dataManager)
}
