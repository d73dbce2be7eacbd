/*
 * Shows a profile screen with the user's name, wins, losses and XP, plus a two-column grid of
 * their eggs, fed by LiveData from ProfileViewModel. Subclasses must assign adapter before
 * onViewCreated runs, because it is attached to the RecyclerView there. They must also call
 * observeUserData and observeEggs only once the view exists, since both use viewLifecycleOwner and
 * requireView. When the user lookup emits null, createUser writes a new record through
 * LoginViewModel, and only for the signed-in Firebase user.
 */
package com.alledor.eggsmash.view

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alledor.eggsmash.R
import com.alledor.eggsmash.model.MyFirebaseMessagingService
import com.alledor.eggsmash.model.User
import com.alledor.eggsmash.viewmodel.LoginViewModel
import com.alledor.eggsmash.viewmodel.ProfileViewModel
import com.google.firebase.auth.FirebaseAuth
import java.util.Locale

open class BaseProfileFragment : Fragment(R.layout.fragment_profile) {

    private val viewModel: ProfileViewModel by viewModels()
    private val loginViewModel: LoginViewModel by viewModels()
    lateinit var adapter: ListOfEggsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as MainActivity).setLanguage()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rv_eggs).layoutManager =
            GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.rv_eggs).adapter =
            adapter
        val gameId = (activity as MainActivity).gameId
        // A null or blank game id leaves the adapter's game id untouched.
        if (!gameId.isNullOrBlank()) adapter.setGameId((activity as MainActivity).gameId)

    }

    fun setIsMyProfile(value: Boolean) {
        adapter.setIsMyProfile(value)
    }

    /**
     * Starts the lookup, then reacts to every emission of updatedUser while the view is alive.
     */
    fun observeUserData(userId: String?) {
        viewModel.getUserData(userId)
        viewModel.updatedUser.observe(viewLifecycleOwner) {
            // A null user counts as a missing record and goes to createUser, which does nothing
            // for anyone but the signed-in user.
            if (it != null) {
                setUserData(it)
            } else {
                createUser(userId)
            }
        }
    }

    // Creates the database record only for the currently signed-in user.
    open fun createUser(userId: String?) {
        val firebaseAuth = FirebaseAuth.getInstance()
        val currentUser = firebaseAuth.currentUser
        val user = currentUser?.uid
        // Both the null check and the id match are needed, so a null userId with no one signed in
        // never creates a record.
        if (userId == user && currentUser != null) {
            val fullName = currentUser.displayName
            // Without a display name no record is written.
            if (fullName != null) {
                // The preferences handle is set on MyFirebaseMessagingService before its token is
                // read into the new User.
                MyFirebaseMessagingService.sharedPref =
                    context?.getSharedPreferences("pref", Context.MODE_PRIVATE)
                val userData = User(
                    fullName,
                    MyFirebaseMessagingService.token,
                    Locale.getDefault().language
                )
                if (user != null) loginViewModel.insertIntoDatabase(
                    userData,
                    user
                )
            }
        }
    }

    private fun setUserData(user: User) {
        requireView().findViewById<TextView>(R.id.tv_full_name).text = user.fullName
        requireView().findViewById<TextView>(R.id.tv_wins).text = user.wins.toString()
        requireView().findViewById<TextView>(R.id.tv_losses).text = user.losses.toString()
        requireView().findViewById<TextView>(R.id.tv_xps).text = user.xp.toString()
    }

    fun observeEggs(userId: String?) {
        viewModel.getOnlyUserEggs(userId)
        // An empty list hides the grid and shows the no-eggs message; otherwise the grid is shown
        // and the adapter gets the list.
        viewModel.eggs.observe(viewLifecycleOwner) { eggs ->
            if (eggs.isEmpty()) {
                showText()
            } else {
                requireView().findViewById<RecyclerView>(R.id.rv_eggs).isVisible = true
                requireView().findViewById<TextView>(R.id.no_eggs).isVisible = false
                adapter.setEggs(eggs)
            }
        }
    }

    private fun showText() {
        requireView().findViewById<RecyclerView>(R.id.rv_eggs).isVisible = false
        requireView().findViewById<TextView>(R.id.no_eggs).isVisible = true
        requireView().findViewById<TextView>(R.id.no_eggs).text =
            getString(R.string.no_egg_for_battle)
    }


}
