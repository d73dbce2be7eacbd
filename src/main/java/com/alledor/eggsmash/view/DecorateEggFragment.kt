/*
 * Lets the player paint an egg, save it, and then move to a game or another screen depending on
 * how this screen was opened. A color list loaded through the view model sets the brush color, and
 * three circle buttons set the brush size. Strokes and an optional Base64 decoration image are
 * kept in the activity-scoped view model, so they outlast the trip to the decoration picker and
 * back. Saving hands the egg view's bitmap and the leaderboard flag to the view model and reacts
 * to each Resource state it emits. Picked images go to a crop screen that is started on the host
 * activity.
 */
package com.alledor.eggsmash.view

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely
import com.alledor.eggsmash.logEvent
import com.alledor.eggsmash.model.Resource
import com.alledor.eggsmash.navigateSafe
import com.alledor.eggsmash.viewmodel.DecorateEggViewModel
import com.google.firebase.auth.FirebaseAuth
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Acts as the color adapter's listener: it passes itself when it builds the adapter, so taps on a
 * color swatch arrive in onColorSelected.
 */
class DecorateEggFragment : Fragment(R.layout.fragment_decorate_egg),
    ColorItemAdapter.OnColorSelected {
    private lateinit var colorItemAdapter: ColorItemAdapter

    /**
     * Read once from the arguments in onCreate. When it is non-null and the activity has no
     * gameId, a saved egg goes straight into a game with this id.
     */
    private var rematchId: String? = null
    /**
     * Scoped to the activity rather than this fragment, so strokes, decoration and egg data
     * survive while this fragment's view is destroyed and rebuilt around navigation.
     */
    private val viewModel: DecorateEggViewModel by activityViewModels()

    /**
     * Request code that onActivityResult checks before it starts cropping. Results with any other
     * code are only passed on to super.
     */
    private val PICK_IMAGE = 1

    /**
     * Starts as true and changes only when the switch is toggled. Its value at click time is sent
     * along with each saved egg.
     */
    private var competeOnLeaderBoard = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as MainActivity).setLanguage()
        rematchId = arguments?.getString("rematch_id")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the user has no display name, the greeting shows no name.
        view.findViewById<TextView>(R.id.tv_gamer_name).text =
            getString(R.string.hi, FirebaseAuth.getInstance().currentUser?.displayName ?: "")
        // Starts with an empty list. Colors are appended when the view model's color stream
        // reports Success.
        colorItemAdapter = ColorItemAdapter(
            ArrayList(),
            context,
            this
        )

        // Loading shows the progress bar. Success and Error both hide it, and Error also shows the
        // exception's message in a toast.
        viewModel.getColors().observe(viewLifecycleOwner) { colors ->
            when (colors) {
                is Resource.Success -> {
                    colorItemAdapter.addColors(colors.data)
                    requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                        View.GONE
                }
                is Resource.Error -> {
                    Toast.makeText(
                        context,
                        colors.exception.localizedMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                    requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                        View.GONE
                }
                is Resource.Loading -> {
                    requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                        View.VISIBLE
                }
            }

        }
        val rv = view.findViewById<RecyclerView>(R.id.rv_colors)
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = colorItemAdapter

        setupSizeOptions()
        requireView().findViewById<Switch>(R.id.switch_button)
            .setOnCheckedChangeListener { _, isChecked ->
                competeOnLeaderBoard = isChecked
            }
        // The button is disabled as soon as it is clicked, so a second tap cannot start a second
        // save. Only the Error branch enables it again. Each click observes a new stream returned
        // by addEgg.
        requireView().findViewById<Button>(R.id.btn_add_egg).setOnClickListener {
            viewModel.clearEggData()
            showInterstitial()
            requireView().findViewById<Button>(R.id.btn_add_egg).isEnabled = false
            viewModel.addEgg(
                requireView().findViewById<DecorateEggView>(R.id.iv_egg)
                    .getBitmap(),competeOnLeaderBoard
            ).observe(viewLifecycleOwner) { eggResult ->
                when (eggResult) {
                    is Resource.Success -> {
                        // The order of checks sets the destination: the activity's gameId wins,
                        // then rematchId, then a pop back when opened from the egg picker, else
                        // home. The expression yields the egg id for logging in the first two
                        // branches and an empty string in the others. Example: gameId null and
                        // rematchId "r1" opens the game for "r1" and logs the new egg id.
                        val eggId = if ((activity as MainActivity).gameId != null) {
                            val eggId = eggResult.data

                            //go directly to game fragment
                            val gameId = (activity as MainActivity).gameId
                            goToGameFragment(eggId, gameId!!)
                            eggId
                        } else if (rematchId != null) {
                            //go directly to game fragment
                            val eggId = eggResult.data
                            goToGameFragment(eggId, rematchId!!)
                            eggId
                        } else if (arguments?.getBoolean("isFromPickEgg") == true) {
                            findNavControllerSafely()?.popBackStack()
                            ""
                        } else {
                            findNavControllerSafely()?.navigateSafe(
                                R.id.action_decorateEggFragment_to_homeFragment
                            )
                            ""
                        }

                        // requireContext throws once the fragment is detached, so the event is
                        // logged only while a context is still present.
                        if (context != null)
                            requireContext().logEvent(
                                "egg_created",
                                bundleOf("egg_obj" to eggId)
                            )
                    }
                    is Resource.Error -> {
                        Toast.makeText(
                            context,
                            getString(R.string.error_saving_egg),
                            Toast.LENGTH_SHORT
                        ).show()
                        // The save can be tried again.
                        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                            View.GONE
                        requireView().findViewById<Button>(R.id.btn_add_egg).isEnabled = true
                    }
                    is Resource.Loading -> {
                        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                            View.VISIBLE
                    }
                }

            }
        }

        // Clears both the painted strokes in the view and the egg data held by the view model.
        requireView().findViewById<ImageView>(R.id.tv_clear).setOnClickListener {
            requireView().findViewById<DecorateEggView>(R.id.iv_egg).clear()//clear paint
            viewModel.clearEggData()//clear decoration
        }

        requireView().findViewById<ImageView>(R.id.tv_undo).setOnClickListener {
            requireView().findViewById<DecorateEggView>(R.id.iv_egg).undo()//undo last stroke
        }

        // The egg view's current size is stored on the activity because addImage later reads it
        // back to fit a decoration image to the egg.
        requireView().findViewById<ImageView>(R.id.iv_choose_decoration)
            .setOnClickListener {
                //save height and width of the egg view
                (activity as MainActivity).changeEggHeightWidth(
                    requireView().findViewById<DecorateEggView>(R.id.iv_egg)
                        .height,
                    requireView().findViewById<DecorateEggView>(R.id.iv_egg)
                        .width
                )
                findNavControllerSafely()?.navigate(
                    R.id.action_decorateEggFragment_to_chooseDecorationFragment
                )
                // Copies the live stroke list into the view model. The restore step near the end
                // of onViewCreated hands it back to the egg view when this view is created again.
                viewModel.strokes = requireView().findViewById<DecorateEggView>(R.id.iv_egg)
                    .strokes
            }

        //restore strokes and decoration kept in the view model
        requireView().findViewById<DecorateEggView>(R.id.iv_egg).strokes = viewModel.strokes ?: ArrayList()
        // A stored decoration is decoded and drawn. Without one, the view is instead initialized
        // through setupDrawingView.
        if (viewModel.decoration != null) {
            decodeBitmapAndSetImage(viewModel.decoration!!)
        } else {
            setupDrawingView()
        }
    }

    /**
     * Makes the three size circles mutually exclusive. Each click marks its own circle, unmarks
     * the other two, and sets the brush to the matching size dimension minus three border widths.
     * Example: a 30px size with a 2px border gives a 24px brush.
     */
    private fun setupSizeOptions() {
        this.let { fragment ->
            fragment.requireView().findViewById<ColorCircle>(R.id.btn_first_size)
                ?.let { colorCircle ->
                    colorCircle.setBorderWidth(
                        fragment.resources.getDimension(R.dimen.border_width))
                    //default selection is medium size
                    colorCircle.setIsColorSelected(true)
                    colorCircle.setOnClickListener {
                        colorCircle.setIsColorSelected(true)
                        fragment.requireView().findViewById<ColorCircle>(R.id.btn_second_size)
                            ?.let {
                                it.setIsColorSelected(false)
                            }
                        fragment.requireView().findViewById<ColorCircle>(R.id.btn_third_size)
                            ?.let {
                                it.setIsColorSelected(false)
                            }
                        fragment.requireView().findViewById<DecorateEggView>(R.id.iv_egg)
                            .setBrushSize(
                                fragment.resources.getDimension(R.dimen.brush_size_small) - fragment.resources.getDimension(
                                    R.dimen.border_width
                                ) * 3
                            )
                    }
                }
            fragment.requireView().findViewById<ColorCircle>(R.id.btn_second_size)
                ?.let { colorCircle ->
                    colorCircle.setOnClickListener {
                        colorCircle.setIsColorSelected(true)
                        fragment.requireView().findViewById<ColorCircle>(R.id.btn_first_size)
                            ?.let {
                                it.setIsColorSelected(false)
                            }
                        fragment.requireView().findViewById<ColorCircle>(R.id.btn_third_size)
                            ?.let {
                                it.setIsColorSelected(false)
                            }
                        fragment.requireView().findViewById<DecorateEggView>(R.id.iv_egg)
                            .setBrushSize(
                                fragment.resources.getDimension(R.dimen.brush_size_medium) - fragment.resources.getDimension(
                                    R.dimen.border_width
                                ) * 3
                            )
                    }
                }
            fragment.requireView().findViewById<ColorCircle>(R.id.btn_third_size)
                ?.let { colorCircle ->
                    colorCircle.setOnClickListener {
                        colorCircle.setIsColorSelected(true)
                        fragment.requireView().findViewById<ColorCircle>(R.id.btn_first_size)
                            ?.let {
                                it.setIsColorSelected(false)
                            }
                        fragment.requireView().findViewById<ColorCircle>(R.id.btn_second_size)
                            ?.let {
                                it.setIsColorSelected(false)
                            }
                        fragment.requireView().findViewById<DecorateEggView>(R.id.iv_egg)
                            .setBrushSize(
                                fragment.resources.getDimension(R.dimen.brush_size_large) - fragment.resources.getDimension(
                                    R.dimen.border_width
                                ) * 3
                            )
                    }
                }
            // Clicking the second circle here makes medium the starting brush size and selection,
            // replacing the marked state set on the first circle above.
            fragment.requireView().findViewById<ColorCircle>(R.id.btn_second_size).callOnClick()
        }
    }

    /**
     * The game screen is always told this player is not the host.
     */
    private fun goToGameFragment(eggId: String, gameId: String) {
        findNavControllerSafely()?.navigateSafe(
            R.id.action_decorateEggFragment_to_gameFragment,
            bundleOf(
                "egg_obj" to eggId,
                "gameID" to gameId, "isHost" to false
            )
        )
    }

    /**
     * The color string must be one Color.parseColor accepts, or that call throws. The same color
     * fills all three size circles so they preview the brush.
     */
    override fun onColorSelected(color: String?) {
        // Handle the color selected by the user
        requireView().findViewById<DecorateEggView>(R.id.iv_egg)
            .setBrushColor(Color.parseColor(color))
        requireView().findViewById<ColorCircle>(R.id.btn_first_size)
            ?.let { colorCircle ->
                colorCircle.setInnerColor(Color.parseColor(color))
            }
        requireView().findViewById<ColorCircle>(R.id.btn_second_size)
            ?.let { colorCircle ->
                colorCircle.setInnerColor(Color.parseColor(color))
            }
        requireView().findViewById<ColorCircle>(R.id.btn_third_size)
            ?.let { colorCircle ->
                colorCircle.setInnerColor(Color.parseColor(color))
            }

    }

    private fun setupDrawingView() {
        // Launching on Main from the main thread dispatches rather than runs inline, so init()
        // runs after onViewCreated has returned. The job is not tied to this fragment's lifecycle,
        // so it does nothing once the view is gone.
        GlobalScope.launch(Dispatchers.Main) {
            view?.findViewById<DecorateEggView>(R.id.iv_egg)?.init()
        }
    }

    /**
     * Crops to a fixed aspect ratio. The crop screen is started on the activity, so its result
     * reaches MainActivity rather than this fragment's onActivityResult.
     */
    private fun cropRequest(imageUri: Uri) {
        val cropActivityResultContract =
            CropImage.activity(imageUri)
                .setCropMenuCropButtonTitle("Select")
                .setGuidelines(CropImageView.Guidelines.ON)
                // Specify the aspect ratio
                .setAspectRatio(226, 297)
                // Allow multi-touch
                .setMultiTouchEnabled(true)
        cropActivityResultContract.start(activity as MainActivity)
    }


    /**
     * Only a successful result for PICK_IMAGE with an Intent starts cropping, and an Intent
     * without a URI is ignored. super is called in every case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if ((requestCode == PICK_IMAGE) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            data.data?.let { cropRequest(it) }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The decoration is stored as a Base64 string. It is decoded to bytes and then to a Bitmap
     * before it reaches the egg view.
     */
    private fun decodeBitmapAndSetImage(encodedBitmap: String) {
        val decodedBytes = Base64.decode(encodedBitmap, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)

        addImage(bitmap)
    }

    /**
     * Does nothing when the fragment has no view. Otherwise the image is sized with the egg height
     * and width last saved on the activity.
     */
    fun addImage(bitmap: Bitmap) {
        view?.findViewById<DecorateEggView>(R.id.iv_egg)
            ?.setEggImage(
                bitmap,
                (activity as MainActivity).getEggHeight(),
                (activity as MainActivity).getEggWidth()
            )
    }

    private fun showInterstitial() {
    }
}
