/*
 * Shows decoration patterns in a three-column grid and lets the user close the screen. It asks
 * ChooseDecorationViewModel for the patterns. Each time urisLiveData emits, it builds a fresh
 * EggDecorationAdapter from the list and the NavController and sets it on the RecyclerView. The
 * close icon pops the back stack.
 */
package com.alledor.eggsmash.view

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely
import com.alledor.eggsmash.viewmodel.ChooseDecorationViewModel

class ChooseDecorationFragment : Fragment(R.layout.fragment_choose_decoration) {

    private lateinit var eggDecorationAdapter: EggDecorationAdapter
    private val viewModel: ChooseDecorationViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.getPatterns()
        viewModel.urisLiveData.observe(viewLifecycleOwner) {
            // A new adapter and layout manager are built on every emission, so each new list
            // replaces the grid as a whole.
            eggDecorationAdapter = EggDecorationAdapter(it, findNavController())
            requireView().findViewById<RecyclerView>(R.id.rv_patterns).adapter =
                eggDecorationAdapter
            requireView().findViewById<RecyclerView>(R.id.rv_patterns).layoutManager =
                GridLayoutManager(context, 3)
        }

        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            // If no NavController is returned, the click does nothing.
            findNavControllerSafely()?.popBackStack()
        }
    }

}
