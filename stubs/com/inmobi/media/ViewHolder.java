// Stand-in for InMobi's ViewHolder: keeps the view bound to an asset.
package com.inmobi.media;

import android.view.View;

class ViewHolder {
    View view;
}
