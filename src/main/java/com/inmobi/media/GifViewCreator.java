package com.inmobi.media;

import android.content.Context;
import android.view.View;

final class GifViewCreator extends ViewFactory.ViewCreator
{
    final ViewFactory viewFactory;

    GifViewCreator(ViewFactory viewfactory)
    {
        // Qualified super call: the inner ViewCreator needs this factory as its enclosing
        // instance.
        viewfactory.super();
        viewFactory = viewfactory;
    }

    @Override
    protected final void bindView(View view, AdAsset adasset, ViewHolder viewholder)
    {
        super.bindView(view, adasset, viewholder);
        ViewFactory.bindGifView((GifView)view, adasset);
    }

    @Override
    protected final View createView(Context context)
    {
        return new GifView(context.getApplicationContext());
    }

    @Override
    public final boolean recycleView(View view)
    {
        // Non-GifView views return false unchanged; a GifView drops its GIF implementation first.
        if (!(view instanceof GifView))
        {
            return false;
        }
        else
        {
            ((GifView)view).setGifImpl(null);
            return super.recycleView(view);
        }
    }
}
