// Stand-in for InMobi's GifView: an image view that holds a GIF drawable and plays it if animated.
package com.inmobi.media;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

class GifView extends ImageView {

    GifView(Context context) {
        super(context);
    }

    void setGifImpl(Drawable gif) {
        setImageDrawable(gif);
        if (gif instanceof Animatable) ((Animatable) gif).start();
    }
}
