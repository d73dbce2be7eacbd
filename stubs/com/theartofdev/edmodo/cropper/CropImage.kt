// Stand-in for the Android Image Cropper's CropImage: hands the picture to the device's image
// editor for cropping and reads the cropped picture's uri from the result.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {

    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    fun activity(uri: Uri): ActivityBuilder = ActivityBuilder(uri)

    fun getActivityResult(data: Intent?) = ActivityResult(data?.data ?: Uri.EMPTY)

    class ActivityResult(val uri: Uri)

    class ActivityBuilder(uri: Uri) {
        private val intent = Intent("com.android.camera.action.CROP")
            .setDataAndType(uri, "image/*")
            .putExtra("crop", "true")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        fun setCropMenuCropButtonTitle(title: CharSequence) = apply { intent.putExtra(Intent.EXTRA_TITLE, title) }

        fun setGuidelines(guidelines: CropImageView.Guidelines) = apply { }

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) = apply {
            intent.putExtra("aspectX", aspectRatioX).putExtra("aspectY", aspectRatioY)
        }

        fun setMultiTouchEnabled(multiTouchEnabled: Boolean) = apply { }

        fun start(activity: Activity) =
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
    }
}
