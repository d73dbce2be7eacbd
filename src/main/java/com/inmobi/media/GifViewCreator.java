/*
 * Builds, binds and recycles GifView instances for the view factory, running the base binding
 * before the factory's GIF binding.
 */
package com.inmobi.media;

import android.content.Context;
import android.view.View;

final class GifViewCreator extends ViewFactory.ViewCreator
{
    final ViewFactory viewFactory;

    GifViewCreator(ViewFactory viewFactory)
    {
        // The base creator is an inner class of the factory, so it is bound to that factory
        // instance first.
        viewFactory.super();
        this.viewFactory = viewFactory;
    }

    @Override
    protected final void bindView(View view, AdAsset adAsset, ViewHolder viewHolder)
    {
        super.bindView(view, adAsset, viewHolder);
        ViewFactory.bindGifView((GifView)view, adAsset);
    }

    @Override
    protected final View createView(Context context)
    {
        return new GifView(context.getApplicationContext());
    }

    @Override
    public final boolean recycleView(View view)
    {
        if (!(view instanceof GifView))
        {
            return false;
        }
        else
        {
            ((GifView)view).setGifImpl(null);
            // The GIF is cleared before the base recycler gets the view.
            return super.recycleView(view);
        }
    }
}
