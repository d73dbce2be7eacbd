/*
 * Hosts the navigation graph and bottom bar, picks a start screen from sign-in state and a saved
 * waiting game ID, and sends game IDs from notification extras or dynamic links into the join
 * flow. It applies a stored or default language before inflating the layout. It runs Play in-app
 * immediate updates on create and on resume, and retries after a failed update result. Cropped
 * images are decoded and handed to the decorate-egg screen, and egg dimensions are stored through
 * changeEggHeightWidth and read back by the getters. Order in onCreate matters: the update
 * manager, prefs and layout must each exist before the calls that use them.
 */
package com.alledor.eggsmash.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.alledor.eggsmash.Const
import com.alledor.eggsmash.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.theartofdev.edmodo.cropper.CropImage
import java.io.IOException
import java.util.Locale
import timber.log.Timber

class MainActivity : AppCompatActivity() {
    /**
     * Last size passed to changeEggHeightWidth; both values stay 0 until it is called.
     */
    private var decorateEggHeight: Int = 0
    private var decorateEggWidth: Int = 0
    /**
     * Game ID to join, set by handleJoinGame; it is public, so it can be read from outside this
     * class.
     */
    var gameId: String? = null
    private lateinit var auth: FirebaseAuth
    private lateinit var navController: NavController
    private lateinit var appUpdateManager: AppUpdateManager
    private var sharedPrefs: SharedPreferences? = null
    /**
     * Destinations where back closes the activity instead of popping the stack.
     */
    private val topLevelDestinations = setOf(
        R.id.homeFragment,
        R.id.leaderboardFragment,
        R.id.profileFragment
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before checkForInAppUpdate and onResume read it, since the property is
        // lateinit.
        appUpdateManager = AppUpdateManagerFactory.create(applicationContext)

        checkForInAppUpdate()

        // Assigned before setLanguage, which reads and writes these prefs.
        sharedPrefs = applicationContext.getSharedPreferences("pref", Context.MODE_PRIVATE)

        setLanguage()

        // Inflated after setLanguage so the layout's strings resolve in the chosen locale.
        setContentView(R.layout.activity_main)

        auth = FirebaseAuth.getInstance()

        navController = findNavController(R.id.nav_host_fragment)

        // Navigate to default screen
        if (auth.currentUser != null) {
            // This local shadows the field; the create-game screen opens only when a non-blank
            // saved ID exists and the field is still null.
            val gameId = sharedPrefs?.getString("game_id_waiting", null)
            if (!gameId.isNullOrBlank() && this.gameId == null) {
                navController.navigate(R.id.createGameFragment)
            } else {
                navController.navigate(R.id.homeFragment)
            }
        } else {
            navController.navigate(R.id.loginFragment)
        }

        // Firebase Analytics Screen Listener
        navController.addOnDestinationChangedListener { _, destination, _ ->
            FirebaseAnalytics.getInstance(this).setCurrentScreen(this, destination.label.toString(), destination.label.toString())
        }

        // Handle notification data
        processNotificationData()
        // The dynamic link result arrives later through listeners bound to this activity, and may
        // navigate again on top of the start screen chosen above.
        handleDeepLink()

        // Hide bottom nav when not required
        navController.addOnDestinationChangedListener { _, destination, _ ->
            onDestinationChanged(destination)
        }

        // Setup bottom nav with NavController
        findViewById<BottomNavigationView>(R.id.bottom_bar).setupWithNavController(navController)
    }

    private fun processNotificationData() {
        // Join the game whose ID came with the notification
        // An extra that is not a String becomes null, so no join is attempted.
        val gameId = intent.extras?.get(Const.GAME_ID) as? String
        // Only a non-null ID is passed on; handleJoinGame also drops an empty one.
        gameId?.let {
            handleJoinGame(gameId)
        }
    }

    /**
     * On first run the device language code is saved, e.g. "de" on a German device, and later runs
     * keep using that saved code even if the device language changes.
     */
    fun setLanguage() {
        val dm = resources.displayMetrics
        val conf = resources.configuration
        val language = sharedPrefs?.getString("language", null)
        if (language == null) {
            conf.setLocale(Locale(Locale.getDefault().language))
            sharedPrefs?.edit()?.putString("language", Locale.getDefault().language)?.apply()
        } else {
            conf.setLocale(Locale(language))
        }
        // Applies the chosen locale to this activity's resources.
        resources.updateConfiguration(conf, dm)
    }

    // Handle dynamic link data
    private fun handleDeepLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData ->
                    val deepLink = pendingDynamicLinkData?.link
                    // The last path segment is treated as the game ID, e.g. a link ending in
                    // /abc123 gives "abc123"; with no link this passes null, and handleJoinGame
                    // ignores it.
                    handleJoinGame(deepLink?.lastPathSegment)
                }
                .addOnFailureListener(this) { e -> Timber.tag("#EGGSMASH").w(e, "getDynamicLink:onFailure") }
    }

    private fun handleJoinGame(gameId: String?) {
        // A null or empty ID leaves the field and the current screen unchanged.
        if(!gameId.isNullOrEmpty()) {
            this.gameId = gameId
            // User already logged in so go straight to egg picker
            if (auth.currentUser != null) {
                // A signed-out user keeps the ID in the field and is sent to login, without
                // opening a second login screen if one is already shown.
                navController.navigate(R.id.pickAnEggFragment)
            } else if (navController.currentDestination?.id != R.id.loginFragment) {
                // User isn't logged in so send them to log in, unless login is already open
                navController.navigate(R.id.loginFragment)
            }
        }
    }

    /**
     * Hide bottom navigation on screens where it makes sense
     */
    private fun onDestinationChanged(destination: NavDestination) {
        // The safe call skips the update if the bar is not found.
        findViewById<BottomNavigationView>(R.id.bottom_bar)?.visibility = when (destination.id) {
            // playerFragment shows the bar but is not in topLevelDestinations, so back there pops
            // the stack instead of finishing.
            R.id.homeFragment,
            R.id.leaderboardFragment,
            R.id.profileFragment,
            R.id.playerFragment -> View.VISIBLE
            else -> View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                // Only a RESULT_OK result is read; any other result code is ignored.
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        contentResolver.openInputStream(result.uri)?.use { imageStream ->
                            val bitmap = BitmapFactory.decodeStream(imageStream)
                            // The first child of the nav host is cast to DecorateEggFragment; a
                            // missing host or a different fragment throws and falls into the
                            // generic catch, which only prints the trace.
                            val nav = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
                            (nav.childFragmentManager.fragments[0] as DecorateEggFragment).addImage(bitmap)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // Only an IOException from opening the image uri shows this toast to the
                        // user.
                        Toast.makeText(this, R.string.unable_to_open_image, Toast.LENGTH_SHORT).show()
                    } catch (e : Exception){
                        e.printStackTrace()
                    }
                }
            }
            // Any non-OK result from the immediate update flow runs the check again, so a
            // high-priority update is offered again.
            MY_REQUEST_CODE -> {
                if (resultCode != RESULT_OK) {
                    Log.e("MY_APP", "Update flow failed! Result code: $resultCode")
                    checkForInAppUpdate()
                }
            }
        }
        // Always called after the cases above, whichever request code matched.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        when (navController.currentDestination?.id) {
            in topLevelDestinations -> finish()
            // Back on login closes the app instead of returning to a screen that needs sign-in.
            R.id.loginFragment -> finish()
            else -> super.onBackPressed()
        }
    }

    /**
     * Stores the size for later reads through getEggHeight and getEggWidth.
     */
    fun changeEggHeightWidth(height: Int, width: Int) {
        decorateEggHeight = height
        decorateEggWidth = width
    }

    fun getEggHeight(): Int = decorateEggHeight

    fun getEggWidth(): Int = decorateEggWidth

    companion object {
        /**
         * Request code shared by both update flows and matched in onActivityResult.
         */
        private val MY_REQUEST_CODE = Const.APP_UPDATE_CODE_IMMEDIATE
    }

    override fun onResume() {
        super.onResume()
        // Resumes an immediate update that this app started and that is still in progress, e.g.
        // after the user left the app during the update.
        appUpdateManager
            .appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                ) {
                    // If an in-app update is already running, resume the update.
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        MY_REQUEST_CODE
                    );
                }
            }
    }

    /**
     * Starts an immediate update when a high-priority update is available
     */
    private fun checkForInAppUpdate() {
        // Fetches the update info.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            println("We're in, status is ${appUpdateInfo.updateAvailability()}")
            // All three must hold: an update is available, its priority is at least 4 (e.g.
            // priority 3 is skipped), and an immediate update is allowed.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.updatePriority() >= 4 /* high priority */
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // Request the update.
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, this,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).setAllowAssetPackDeletion(false)
                        .build(), MY_REQUEST_CODE)
            }
        }
    }
}
