/*
 * Shows egg decoration images kept in Firebase Storage and, on a tap, sends the chosen one to the
 * crop screen. The adapter holds a list of StorageReferences. onCreateViewHolder inflates one
 * item, and onBindViewHolder hands the reference at that position to ViewHolder.bind. bind loads
 * the image into the item's ImageView and sets a click listener. Once the download URL resolves,
 * that listener loads the image again as a Bitmap, encodes it and navigates with it.
 */
package com.alledor.eggsmash.view

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.alledor.eggsmash.R
import com.alledor.eggsmash.logEvent
import com.google.firebase.storage.StorageReference
import java.io.ByteArrayOutputStream

class EggDecorationAdapter(
    private val decorationUris: ArrayList<StorageReference>,
    internal val navController: NavController
) :
    RecyclerView.Adapter<EggDecorationAdapter.ViewHolder>() {

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            fun bind(storageReference: StorageReference) {
                Glide.with(view.context)
                    .asBitmap()
                    .load(storageReference)
                    .into(view.findViewById<ImageView>(R.id.iv_egg_decoration))

                view.findViewById<ImageView>(R.id.iv_egg_decoration).setOnClickListener {
                    // The image is fetched only after downloadUrl succeeds; only a success
                    // listener is attached, so if that task fails the tap has no visible effect.
                    storageReference.downloadUrl.addOnSuccessListener {
                        Glide.with(view.context)
                            .asBitmap()
                            .load(storageReference)
                            .into(object : CustomTarget<Bitmap?>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                                    // Pass the pattern to the crop screen as a Base64-encoded PNG
                                    val stream = ByteArrayOutputStream()
                                    // The quality argument of 100 has no effect for PNG, which is
                                    // lossless; the bundle key encoded_bitmap below must match the
                                    // key imageCropFragment reads.
                                    resource.compress(Bitmap.CompressFormat.PNG, 100, stream)
                                    val byteArray = stream.toByteArray()
                                    // Base64.DEFAULT inserts line breaks into long output, so the
                                    // receiving side must decode with a flag that tolerates them,
                                    // such as Base64.DEFAULT.
                                    val bitmap64 = Base64.encodeToString(byteArray, Base64.DEFAULT)
                                    navController.navigate(
                                        R.id.imageCropFragment,
                                        bundleOf("encoded_bitmap" to bitmap64)
                                    )
                                    // The event is logged after navigate returns;
                                    // storageReference.name is the last path segment of the stored
                                    // object, not its full path.
                                    view.context?.logEvent("pattern_added", bundleOf("pattern_id" to storageReference.name))

                                }

                                // The bitmap is used only inside onResourceReady and is not kept
                                // anywhere, so there is nothing to release when the load is
                                // cleared.
                                override fun onLoadCleared(placeholder: Drawable?) {}


                            })
                    }

                }

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EggDecorationAdapter.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.egg_decoration_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = decorationUris.size

        override fun onBindViewHolder(holder: EggDecorationAdapter.ViewHolder, position: Int) {
            // The position indexes straight into decorationUris, so it must stay in step with the
            // size reported by getItemCount.
            holder.bind(decorationUris[position])
        }
}
