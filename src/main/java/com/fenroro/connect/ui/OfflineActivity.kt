/*
 * Shows the offline screen. On create it sets a translucent status bar and a white background, and
 * keeps any error message extra. It then loads the app configuration from the local database on an
 * IO thread and applies it on the main thread, which binds the configured offline image as the
 * background. If loading fails, the screen closes. navigateTo starts the screen in a fresh task
 * and finishes the caller. Pending loads are disposed in onDestroy.
 */
package com.fenroro.connect.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import com.fenroro.connect.R
import com.fenroro.connect.extension.onBindImage
import com.fenroro.connect.model.configuration.AppConfigDetail
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.JvmStatic

class OfflineActivity : BaseActivity() {

    private val disposable = CompositeDisposable()
    private var errorMessage: String? = null
    private lateinit var imgBackground: AppCompatImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        window.decorView.setBackgroundColor(Color.WHITE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline)
        //Intent extras
        intent?.extras?.let {
            errorMessage = it.getString(ERR_MESSAGE, null)
        }
        imgBackground = findViewById(R.id.img_background)
        // The !! throws a NullPointerException if dataManager has not been set by the time this
        // runs.
        disposable.add(dataManager!!.appDatabase.appDao().getAppConfig()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ appConfigDetail ->
                initAppConfiguration(appConfigDetail)
            }, {
                // Any error while reading the configuration closes this screen instead of showing
                // it without a background.
                finish()
            }))
    }

    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)
        imgBackground.onBindImage(configDetail.offlineImage)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!disposable.isDisposed) disposable.dispose()
    }

    companion object {

        const val ERR_MESSAGE = "err_message"

        @JvmStatic
        fun navigateTo(context: Context) {
            val intent = Intent(context, OfflineActivity::class.java)
            // NEW_TASK together with CLEAR_TASK removes every activity already in the task, so
            // this screen is left alone with no back stack.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // The cast after starting requires an Activity context. With an application context
            // the screen still starts, and then a ClassCastException is thrown.
            context.startActivity(intent)
            (context as Activity).finish()
        }

    }
}
