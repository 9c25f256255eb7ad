/*
 * Keeps the application context passed to init for static lookup from Kotlin or Java;
 * getAppContext needs init to have run first.
 */
package ly.img.android

import android.content.Context

object PESDK {
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun getAppContext(): Context = appContext
}
