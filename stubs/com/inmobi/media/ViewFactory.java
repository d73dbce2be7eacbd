// Stand-in for InMobi's ViewFactory: creators hand out views for ad assets, reusing recycled ones.
package com.inmobi.media;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import java.util.ArrayDeque;

class ViewFactory {

    static void bindImageView(ImageView view, AdAsset asset) {
        view.setImageDrawable(asset.content);
    }

    static void bindGifView(GifView view, AdAsset asset) {
        view.setGifImpl(asset.content);
    }

    /** Creates views of one kind; recycled views are kept and bound again by getView. */
    abstract class ViewCreator {
        private final ArrayDeque<View> recycled = new ArrayDeque<>();

        View getView(Context context, AdAsset asset, ViewHolder holder) {
            View view = recycled.isEmpty() ? createView(context) : recycled.poll();
            bindView(view, asset, holder);
            return view;
        }

        protected void bindView(View view, AdAsset asset, ViewHolder holder) {
            holder.view = view;
        }

        protected abstract View createView(Context context);

        public boolean recycleView(View view) {
            return recycled.offer(view);
        }
    }
}
