// Stand-in for InMobi's AdAsset: one loaded ad element.
package com.inmobi.media;

import android.graphics.drawable.Drawable;

class AdAsset {
    final Drawable content;

    AdAsset(Drawable content) {
        this.content = content;
    }
}
