/*
 * Subclasses Glide's RequestBuilder so that each fluent call used to build an image request
 * returns a builder of this class. Each override calls the superclass and casts the result to
 * AppRequestBuilder. That cast throws a ClassCastException at run time if the superclass hands
 * back a different builder type. AppRequestManager.as creates the instances, passing in its own
 * Glide and context and itself as the owning manager.
 */
package com.dornenor.novel;

import android.content.Context;
import android.content.res.Resources;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.BaseRequestOptions;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;

public final class AppRequestBuilder extends RequestBuilder
{
    /**
     * The resource class fixes what the request decodes to, such as Drawable for asDrawable; the
     * other arguments go straight to the superclass.
     */
    public AppRequestBuilder(final Glide glide, final RequestManager requestManager, final Class resourceClass, final Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    @Override
    public final RequestBuilder load(final Object source) {
        // Both load overloads, for an Object and for a String, go through loadGeneric.
        return (AppRequestBuilder)super.load(source);
    }

    @Override
    public final RequestBuilder load(final String s) {
        return (AppRequestBuilder)super.load(s);
    }

    @Override
    public final BaseRequestOptions lock() {
        // Sets the lock flag through the superclass and returns this, so no other builder state
        // changes.
        super.lock();
        return this;
    }

    @Override
    public final BaseRequestOptions downsample(final com.bumptech.glide.load.resource.bitmap.DownsampleStrategy value) {
        // Stores the strategy by calling this class's own set with DownsampleStrategy.OPTION, so
        // the value takes the same path as any option set by key, not the superclass downsample.
        return (AppRequestBuilder)this.set(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy.OPTION, value);
    }

    @Override
    public final BaseRequestOptions transform(final Transformation transformation) {
        return (AppRequestBuilder)super.transform(transformation);
    }

    @Override
    public final BaseRequestOptions useAnimationPool(final boolean flag) {
        return (AppRequestBuilder)super.useAnimationPool(flag);
    }

    @Override
    public final RequestBuilder addListener(final com.bumptech.glide.request.RequestListener listener) {
        return (AppRequestBuilder)super.addListener(listener);
    }

    @Override
    public final RequestBuilder apply(final BaseRequestOptions options) {
        // Copies the options set on the argument over this builder's own.
        return (AppRequestBuilder)super.apply(options);
    }

    @Override
    public final RequestBuilder clone() {
        // The superclass copy keeps the runtime class, so the clone is an AppRequestBuilder and
        // can be changed without touching this builder.
        return (AppRequestBuilder)super.clone();
    }

    @Override
    public final RequestBuilder load(final Integer resourceId) {
        // Resource ids, strings and general objects all come back as AppRequestBuilder, so a chain
        // may start from any of these source types.
        return (AppRequestBuilder)super.load(resourceId);
    }

    @Override
    public final BaseRequestOptions centerCrop() {
        return (AppRequestBuilder)super.centerCrop();
    }

    @Override
    public final BaseRequestOptions decode(final Class type) {
        return (AppRequestBuilder)super.decode(type);
    }

    @Override
    public final BaseRequestOptions diskCacheStrategy(final com.bumptech.glide.load.engine.DiskCacheStrategy value) {
        return (AppRequestBuilder)super.diskCacheStrategy(value);
    }

    @Override
    public final BaseRequestOptions error(final int i) {
        // error and placeholder take drawable resource ids, shown on failure and while loading.
        return (AppRequestBuilder)super.error(i);
    }

    @Override
    public final BaseRequestOptions optionalCenterCrop() {
        return (AppRequestBuilder)super.optionalCenterCrop();
    }

    @Override
    public final BaseRequestOptions optionalCenterInside() {
        return (AppRequestBuilder)super.optionalCenterInside();
    }

    @Override
    public final BaseRequestOptions optionalFitCenter() {
        return (AppRequestBuilder)super.optionalFitCenter();
    }

    @Override
    public final BaseRequestOptions override(final int width, final int height) {
        return (AppRequestBuilder)super.override(width, height);
    }

    @Override
    public final BaseRequestOptions placeholder(final int i) {
        return (AppRequestBuilder)super.placeholder(i);
    }

    @Override
    public final BaseRequestOptions priority(final Priority priority) {
        return (AppRequestBuilder)super.priority(priority);
    }

    @Override
    public final BaseRequestOptions set(final Option option, final Object value) {
        // downsample reaches this method, so options it stores pass through here too.
        return (AppRequestBuilder)super.set(option, value);
    }

    @Override
    public final BaseRequestOptions signature(final Key key) {
        // The signature key becomes part of the cache key, so changing it makes Glide load again
        // instead of reusing a cached result.
        return (AppRequestBuilder)super.signature(key);
    }

    @Override
    public final BaseRequestOptions skipMemoryCache(final boolean skip) {
        // When skip is true only the memory cache is bypassed; the disk cache is set separately by
        // diskCacheStrategy.
        return (AppRequestBuilder)super.skipMemoryCache(skip);
    }

    @Override
    public final BaseRequestOptions theme(final Resources.Theme theme) {
        return (AppRequestBuilder)super.theme(theme);
    }
}
