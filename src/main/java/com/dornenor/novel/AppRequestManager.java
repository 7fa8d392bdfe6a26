/*
 * Glide request manager that hands out AppRequestBuilder instances and keeps its default options
 * as AppRequestOptions. Builders come from the overridden as, so asDrawable, asBitmap and both
 * load overloads can cast the superclass result to AppRequestBuilder.
 */
package com.dornenor.novel;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestManager extends RequestManager
{
    public AppRequestManager(final Glide glide, final com.bumptech.glide.manager.Lifecycle scope, final com.bumptech.glide.manager.RequestManagerTreeNode tree, final Context context) {
        super(glide, scope, tree, context);
    }

    @Override
    public final RequestBuilder asDrawable() {
        // Drawable is the default resource type. The cast holds because as always builds an
        // AppRequestBuilder.
        return (AppRequestBuilder)as(Drawable.class);
    }

    @Override
    public final RequestBuilder as(final Class resourceClass) {
        return new AppRequestBuilder(super.glide, this, resourceClass, super.context);
    }

    @Override
    public final void setRequestOptions(final RequestOptions options) {
        // Options of another type are copied into a new AppRequestOptions through applyOptions
        // before they are stored; a null argument also takes that path.
        super.setRequestOptions(!(options instanceof AppRequestOptions) ? new AppRequestOptions().applyOptions(options) : options);
    }

    @Override
    public final RequestBuilder asBitmap() {
        // The superclass asBitmap starts from the overridden as, so its builder is an
        // AppRequestBuilder.
        return (AppRequestBuilder)super.asBitmap();
    }

    @Override
    public final RequestBuilder load(final Integer resourceId) {
        return (AppRequestBuilder)super.load(resourceId);
    }

    @Override
    public final RequestBuilder load(final String s) {
        return (AppRequestBuilder)super.load(s);
    }
}
