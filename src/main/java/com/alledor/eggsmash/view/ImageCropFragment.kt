/*
 * Takes a Base64 image passed in the fragment arguments under "encoded_bitmap", decodes it into a
 * Bitmap and shows it in a crop view with a fixed crop frame. Icon taps flip the image, chosen
 * from a small dialog, or rotate it. The create button takes the cropped result, encodes it to PNG
 * and then to Base64, and writes that string to the activity-scoped DecorateEggViewModel. It then
 * pops two back-stack entries, so the screen that the string is meant for can read it after this
 * one is gone.
 */
package com.alledor.eggsmash.view

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.alledor.eggsmash.R
import com.alledor.eggsmash.findNavControllerSafely
import com.alledor.eggsmash.viewmodel.DecorateEggViewModel
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.ByteArrayOutputStream

class ImageCropFragment : Fragment(R.layout.fragment_image_crop) {

    private val viewModel : DecorateEggViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val encodedImage = arguments?.getString("encoded_bitmap", null)
        val decodedBytes =
            Base64.decode(encodedImage, Base64.DEFAULT)
        val decodedBitmap = BitmapFactory.decodeByteArray(
            decodedBytes, 0, decodedBytes.size
        )

        // Locks the crop window to a 226:297 width-to-height shape, so a frame 452 pixels wide is
        // 594 pixels tall.
        requireView().findViewById<CropImageView>(R.id.crop_image_view).setAspectRatio(
            226,
            297
        )
        requireView().findViewById<CropImageView>(R.id.crop_image_view).setImageBitmap(decodedBitmap)

        requireView().findViewById<ImageView>(R.id.iv_flip_horizontally_vertically).setOnClickListener {
            val options = arrayOf<CharSequence>(
                getString(R.string.flip_horizontally),
                getString(R.string.flip_vertically)
            )
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(context)
            builder.setTitle(getString(R.string.pick_from))
            builder.setItems(
                options
            ) { _, item ->
                when (item) {
                    0 -> requireView().findViewById<CropImageView>(R.id.crop_image_view).flipImageHorizontally()
                    1 -> requireView().findViewById<CropImageView>(R.id.crop_image_view).flipImageVertically()
                }
            }
            builder.show()
        }

        requireView().findViewById<ImageView>(R.id.iv_rotate).setOnClickListener {
            // Each tap adds 90 degrees, so four taps bring the image back to where it started.
            requireView().findViewById<CropImageView>(R.id.crop_image_view).rotateImage(90)
        }

        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            findNavControllerSafely()?.popBackStack()
        }

        requireView().findViewById<Button>(R.id.btn_create_egg).setOnClickListener {
            try {
                val bitmap = requireView().findViewById<CropImageView>(R.id.crop_image_view).croppedImage
                val baos = ByteArrayOutputStream()
                // PNG is lossless, so Android ignores the quality value of 100 for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                val bytesImage: ByteArray = baos.toByteArray()
                val encodedBitmap: String =
                    Base64.encodeToString(bytesImage, Base64.DEFAULT)
                // This value is shared through the activity, so it outlives this fragment once the
                // fragment is popped.
                viewModel.decoration = encodedBitmap
                // Leave both the crop screen and the screen that opened it
                findNavControllerSafely()?.popBackStack()
                findNavControllerSafely()?.popBackStack()

            }
            catch (e: Exception) {e.printStackTrace()
                // Any failure shows a message and the user stays on this screen.
                Toast.makeText(context, R.string.unable_to_open_image, Toast.LENGTH_SHORT).show()
            }


        }
    }
}
