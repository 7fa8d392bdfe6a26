package com.dornenor.novel;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestManager extends RequestManager
{
    public AppRequestManager(final Glide glide, final com.bumptech.glide.manager.g_2 scope, final com.bumptech.glide.manager.m_2 tree, final Context context) {
        super(glide, scope, tree, context);
    }

    @Override
    public final RequestBuilder n() {
        // Drawable is the default resource type. The cast holds because l always builds an
        // AppRequestBuilder.
        return (AppRequestBuilder)l(Drawable.class);
    }

    @Override
    public final RequestBuilder l(final Class resourceClass) {
        return new AppRequestBuilder(super.a, this, resourceClass, super.b);
    }

    @Override
    public final void t(final RequestOptions options) {
        // Plain RequestOptions are wrapped in AppRequestOptions before they are stored; an
        // existing AppRequestOptions is passed on unchanged.
        super.t(!(options instanceof AppRequestOptions) ? new AppRequestOptions().applyOptions(options) : options);
    }

    @Override
    public final RequestBuilder m() {
        return (AppRequestBuilder)super.m();
    }

    @Override
    public final RequestBuilder p() {
        return (AppRequestBuilder)super.p();
    }

    @Override
    public final RequestBuilder q(final String s) {
        return (AppRequestBuilder)super.q(s);
    }
}
