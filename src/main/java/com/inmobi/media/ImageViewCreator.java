/*
 * Builds, binds and recycles ImageView instances for the view factory, running the base binding
 * before the factory's image binding.
 */
package com.inmobi.media;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

final class ImageViewCreator extends ViewFactory.ViewCreator
{
    final ViewFactory viewFactory;

    ImageViewCreator(ViewFactory viewFactory)
    {
        viewFactory.super();
        this.viewFactory = viewFactory;
    }

    @Override
    protected final void bindView(View view, AdAsset adAsset, ViewHolder viewHolder)
    {
        super.bindView(view, adAsset, viewHolder);
        ViewFactory.bindImageView((ImageView)view, adAsset);
    }

    @Override
    protected final View createView(Context context)
    {
        // The new view keeps only the application context, not the caller's context.
        return new ImageView(context.getApplicationContext());
    }

    @Override
    public final boolean recycleView(View view)
    {
        // Views that are not ImageViews are refused with false; for the rest the drawable is
        // cleared before the base recycler runs.
        if (!(view instanceof ImageView))
        {
            return false;
        }
        else
        {
            ((ImageView)view).setImageDrawable(null);
            return super.recycleView(view);
        }
    }
}
