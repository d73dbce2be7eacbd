package com.alledor.eggsmash

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.fragment.findNavController
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Navigates only when resId is an action whose target is not already shown, so a repeated tap does
 * not stack the screen twice. A destination id or an unknown id does nothing.
 */
fun NavController.navigateSafe(
    resId: Int,
    args: Bundle? = null,
    navOptions: NavOptions? = null,
    navExtras: Navigator.Extras? = null
) {
    try {
        // Actions on the current destination come first, then global actions on the graph.
        val action =
            currentDestination?.getAction(resId) ?: graph.getAction(resId)
        if (action != null && currentDestination?.id != action.destinationId) {
            navigate(resId, args, navOptions, navExtras)
        }
    } catch (e: IllegalStateException) {
        e.printStackTrace()
    }
}

/**
 * Null when the fragment is detached, where findNavController would throw.
 */
fun Fragment.findNavControllerSafely() = if (isAdded) findNavController() else null

/**
 * Logs an event to Firebase with a set of params (key-value pairs) into a Bundle
 * param context: The context used to get the Firebase analytics instance
 * param eventKey: Firebase key event
 * param params: Optional params (key-value pairs)
 */
fun Context.logEvent(
    eventKey: String,
    params: Bundle? = null
) {
    FirebaseAnalytics.getInstance(this).logEvent(eventKey, params)
}
