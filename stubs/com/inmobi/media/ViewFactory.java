// Stand-in for InMobi's ViewFactory: creators create, bind and recycle views for ad assets.
package com.inmobi.media;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

class ViewFactory {

    static void bindImageView(ImageView view, AdAsset asset) {
        view.setImageDrawable(asset.content);
    }

    static void bindGifView(GifView view, AdAsset asset) {
        view.setGifImpl(asset.content);
    }

    /** Creates, binds and recycles views of one kind. */
    abstract class ViewCreator {

        protected void bindView(View view, AdAsset asset, ViewHolder holder) {
        }

        protected abstract View createView(Context context);

        /** True: the view is taken for reuse. */
        public boolean recycleView(View view) {
            return true;
        }
    }
}
