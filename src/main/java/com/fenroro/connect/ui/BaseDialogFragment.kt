/*
 * Dialog base class. On attach it keeps the hosting BaseActivity, if the context is one, and takes
 * the shared data manager. Its primary and action colors are read lazily from the data manager's
 * preferences. A read before onAttach falls back to black and keeps black for the fragment's life,
 * because lazy caches the first result.
 */
package com.fenroro.connect.ui

import android.content.Context
import android.graphics.Color
import androidx.appcompat.app.AppCompatDialogFragment
import com.fenroro.connect.dao.DataManager
import com.fenroro.connect.dao.IDataManager
import io.reactivex.disposables.CompositeDisposable

abstract class BaseDialogFragment : AppCompatDialogFragment() {

    protected var baseActivity: BaseActivity? = null
    protected var dataManager : IDataManager? = null
    protected var compositeDisposable = CompositeDisposable()

    @get:JvmName("primaryColorValue") private val primaryColor by lazy {
        dataManager?.sharedPreferenceManager?.primaryColor ?: Color.BLACK
    }

    @get:JvmName("actionColorValue") private val actionColor by lazy {
        dataManager?.sharedPreferenceManager?.actionColor ?: Color.BLACK
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BaseActivity) this.baseActivity = context
        this.dataManager = DataManager.getInstance(context.applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing ends every subscription added to the container, so callbacks cannot reach a
        // destroyed fragment.
        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
    }

    fun getPrimaryColor(): Int = this.primaryColor

    fun getActionColor(): Int = this.actionColor

}
