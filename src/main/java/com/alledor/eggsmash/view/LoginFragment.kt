/*
 * Checks the entered name, signs in anonymously and sets that name as the account's display name.
 * On success it stores the user record through LoginViewModel and navigates on, taking the login
 * screen off the back stack. The push token in the record comes from MyFirebaseMessagingService,
 * whose preferences must be set before the token is read.
 */
package com.alledor.eggsmash.view

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely
import com.alledor.eggsmash.model.MyFirebaseMessagingService
import com.alledor.eggsmash.model.User
import com.alledor.eggsmash.viewmodel.LoginViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import java.util.Locale

/**
 * Signs the user in under the entered name and stores the user record, then goes on to the egg
 * picker when the activity holds a game to join, else to the tutorial.
 */
class LoginFragment : Fragment(R.layout.fragment_login) {

    private val loginViewModel: LoginViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_login).setOnClickListener {
            val name = view.findViewById<EditText>(R.id.et_full_name).text.toString().trim()
            // A name made only of spaces trims to empty and is refused here.
            if (name.isEmpty()) {
                Toast.makeText(context, R.string.name_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val auth = FirebaseAuth.getInstance()
            auth.signInAnonymously()
                .continueWithTask {
                    it.result.user!!.updateProfile(
                        UserProfileChangeRequest.Builder().setDisplayName(name).build()
                    )
                }
                .addOnSuccessListener { onSignedIn(name, auth.currentUser!!.uid) }
        }
    }

    private fun onSignedIn(name: String, uid: String) {
        // Does nothing once the fragment is detached.
        val navController = findNavControllerSafely() ?: return
        // Without this line the token getter returns null; with it, a token that was never stored
        // reads as "".
        MyFirebaseMessagingService.sharedPref =
            context?.getSharedPreferences("pref", Context.MODE_PRIVATE)
        loginViewModel.insertIntoDatabase(
            User(name, MyFirebaseMessagingService.token, Locale.getDefault().language),
            uid
        )
        // popUpTo with inclusive true removes loginFragment as well, so pressing back does not
        // return to it.
        navController.navigate(
            if ((activity as MainActivity).gameId != null) R.id.action_loginFragment_to_pickAnEggFragment
            else R.id.action_loginFragment_to_firstStepFragment,
            null,
            NavOptions.Builder().setPopUpTo(R.id.loginFragment, true).build()
        )
    }
}
