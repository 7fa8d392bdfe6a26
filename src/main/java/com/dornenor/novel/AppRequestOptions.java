/*
 * Subclasses Glide's RequestOptions so that its setters return AppRequestOptions, letting chained
 * option calls keep this type. Each override calls the superclass and casts its result.
 * AppRequestManager.setRequestOptions converts any other options object into this type with
 * applyOptions. downsample and set are linked, because downsample stores its value through this
 * class's set.
 */
package com.dornenor.novel;

import android.content.res.Resources;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;

public final class AppRequestOptions extends RequestOptions
{
    /**
     * Does the same merge as apply under its own name, calling the superclass apply directly;
     * AppRequestManager runs it on a new instance to copy other options in.
     */
    public final AppRequestOptions applyOptions(final BaseRequestOptions options) {
        return (AppRequestOptions)super.apply(options);
    }

    @Override
    public final AppRequestOptions lock() {
        // Sets the lock flag through the superclass and returns this, so nothing else changes.
        super.lock();
        return this;
    }

    @Override
    public final AppRequestOptions downsample(final com.bumptech.glide.load.resource.bitmap.DownsampleStrategy value) {
        // Stores the value under the option key DownsampleStrategy.OPTION rather than via the setter.
        return (AppRequestOptions)this.set(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy.OPTION, value);
    }

    @Override
    public final AppRequestOptions transform(final Transformation transformation) {
        return (AppRequestOptions)super.transform(transformation);
    }

    @Override
    public final AppRequestOptions useAnimationPool(final boolean flag) {
        return (AppRequestOptions)super.useAnimationPool(flag);
    }

    @Override
    public final AppRequestOptions apply(final BaseRequestOptions options) {
        return (AppRequestOptions)super.apply(options);
    }

    @Override
    public final AppRequestOptions autoClone() {
        // After autoClone, changes made to the locked options go to a copy instead of the shared
        // instance.
        return (AppRequestOptions)super.autoClone();
    }

    @Override
    public final AppRequestOptions clone() {
        // Object.clone keeps the runtime class, so the cast to AppRequestOptions holds for the
        // copy.
        return (AppRequestOptions)super.clone();
    }

    @Override
    public final AppRequestOptions decode(final Class type) {
        return (AppRequestOptions)super.decode(type);
    }

    @Override
    public final AppRequestOptions diskCacheStrategy(final com.bumptech.glide.load.engine.DiskCacheStrategy value) {
        // Sets which data Glide keeps on disk: source data, decoded results, both or neither.
        return (AppRequestOptions)super.diskCacheStrategy(value);
    }

    @Override
    public final AppRequestOptions error(final int i) {
        return (AppRequestOptions)super.error(i);
    }

    @Override
    public final AppRequestOptions optionalCenterCrop() {
        // The optional transforms apply only when the decoded resource supports them, and they do
        // not fail the load otherwise.
        return (AppRequestOptions)super.optionalCenterCrop();
    }

    @Override
    public final AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions)super.optionalCenterInside();
    }

    @Override
    public final AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions)super.optionalFitCenter();
    }

    @Override
    public final AppRequestOptions override(final int width, final int height) {
        return (AppRequestOptions)super.override(width, height);
    }

    @Override
    public final AppRequestOptions placeholder(final int i) {
        return (AppRequestOptions)super.placeholder(i);
    }

    @Override
    public final AppRequestOptions priority(final Priority priority) {
        return (AppRequestOptions)super.priority(priority);
    }

    @Override
    public final AppRequestOptions set(final Option option, final Object value) {
        // Called directly by downsample, so both paths store their values the same way.
        return (AppRequestOptions)super.set(option, value);
    }

    @Override
    public final AppRequestOptions signature(final Key key) {
        return (AppRequestOptions)super.signature(key);
    }

    @Override
    public final AppRequestOptions skipMemoryCache(final boolean skip) {
        return (AppRequestOptions)super.skipMemoryCache(skip);
    }

    @Override
    public final AppRequestOptions theme(final Resources.Theme theme) {
        return (AppRequestOptions)super.theme(theme);
    }
}
