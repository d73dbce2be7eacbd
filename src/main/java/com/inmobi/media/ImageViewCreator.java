package com.inmobi.media;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

final class ImageViewCreator extends ViewFactory.ViewCreator
{
    final ViewFactory viewFactory;

    ImageViewCreator(ViewFactory viewfactory)
    {
        // ViewCreator is an inner class of ViewFactory, so the enclosing factory must be supplied
        // explicitly.
        viewfactory.super();
        viewFactory = viewfactory;
    }

    @Override
    protected final void bindView(View view, AdAsset adasset, ViewHolder viewholder)
    {
        super.bindView(view, adasset, viewholder);
        ViewFactory.bindImageView((ImageView)view, adasset);
    }

    @Override
    protected final View createView(Context context)
    {
        return new ImageView(context.getApplicationContext());
    }

    @Override
    public final boolean recycleView(View view)
    {
        // Other view types are rejected untouched; image views drop their drawable first.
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
