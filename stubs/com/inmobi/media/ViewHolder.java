// Stand-in for InMobi's ViewHolder: the holder a view is bound with.
package com.inmobi.media;

class ViewHolder {
}
