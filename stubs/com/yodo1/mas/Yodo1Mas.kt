// Stand-in for the Yodo1 MAS ad SDK entry point: init reports success at once.
package com.yodo1.mas

import android.app.Activity
import com.yodo1.mas.error.Yodo1MasError

class Yodo1Mas private constructor() {

    interface InitListener {
        fun onMasInitSuccessful()
        fun onMasInitFailed(error: Yodo1MasError)
    }

    fun init(activity: Activity, appKey: String, listener: InitListener) {
        listener.onMasInitSuccessful()
    }

    companion object {
        private val instance = Yodo1Mas()

        @JvmStatic
        fun getInstance() = instance
    }
}
