/*
 * Shows the signed-in user's own profile through BaseProfileFragment, with an add-egg button, a
 * logout icon and egg deletion. It registers itself with the adapter as the delete listener, so a
 * delete tap in the list comes back to onDeleteClicked, which asks the view model to delete the
 * egg and reloads the list. Logging out goes through a confirmation dialog.
 */
package com.alledor.eggsmash.view

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely
import com.alledor.eggsmash.logEvent
import com.alledor.eggsmash.navigateSafe
import com.alledor.eggsmash.model.Egg
import com.alledor.eggsmash.viewmodel.ProfileViewModel
import com.google.firebase.auth.FirebaseAuth

class ProfileFragment : BaseProfileFragment(), ListOfEggsAdapter.OnDeleteClicked {

    private val viewModel: ProfileViewModel by viewModels()
    private val currentUser = FirebaseAuth.getInstance().currentUser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing this makes the fragment the adapter's OnDeleteClicked callback.
        adapter = ListOfEggsAdapter(findNavController(), this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeEggs(currentUser?.uid)
        observeUserData(currentUser?.uid)

        // Marks the list as the user's own, unlike PlayerFragment, which sets false on the adapter
        // directly.
        setIsMyProfile(true)
        requireView().findViewById<Button>(R.id.btn_add_new_egg).text =
            context?.getString(R.string.add_new_egg)
                ?: return

        requireView().findViewById<ImageView>(R.id.iv_logout).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_back).visibility = View.GONE

        // to create a new egg
        requireView().findViewById<Button>(R.id.btn_add_new_egg).setOnClickListener {
            (activity as MainActivity).setLanguage()
            findNavControllerSafely()?.navigateSafe(
                R.id.action_profileFragment_to_decorateEggFragment
            )
        }

        requireView().findViewById<ImageView>(R.id.iv_logout).setOnClickListener {
            val signOutBuilder = AlertDialog.Builder(context)

            signOutBuilder.setTitle(getString(R.string.do_you_want_to_sign_out))
                .setPositiveButton(R.string.yes) { _, _ ->
                    FirebaseAuth.getInstance().signOut()
                    // Pops up to two back-stack entries, then opens the login screen on top of
                    // whatever remains.
                    findNavControllerSafely()?.popBackStack()
                    findNavControllerSafely()?.popBackStack()
                    findNavControllerSafely()?.navigate(R.id.loginFragment)
                    context?.logEvent("user_logout")
                }
                .setNegativeButton(R.string.i_dont_wont) { dialog, _ ->
                    dialog.dismiss()
                }
            signOutBuilder.show()
        }
    }

    override fun onDeleteClicked(egg: Egg) {
        viewModel.deleteEgg(egg).observe(viewLifecycleOwner) {
            // Logs only when contentIfNotHandled is true; a null or false value logs nothing.
            if (it.contentIfNotHandled == true) {
                context?.logEvent("egg_deleted")
            }
        }
        // Reloads the list right after the delete request is issued, without waiting for the
        // result observed above.
        observeEggs(currentUser?.uid)
    }
}
