/*
 * Keeps the most recently constructed application object in the companion, so applicationContext()
 * can return its context without needing a Context argument.
 */
package com.elrivel.distancesdk.main

import android.app.Application
import android.content.Context

class StepDistanceSDKApplication : Application() {
    init {
        instance = this
    }

    companion object {
        private var instance = StepDistanceSDKApplication()
        fun applicationContext(): Context {
            return instance.applicationContext
        }
    }
}
