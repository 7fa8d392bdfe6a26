package com.dornenor.novel;

import android.content.Context;
import android.content.res.Resources;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.h_2;
import com.bumptech.glide.request.BaseRequestOptions;

import options.RequestKey;
import options.RequestOption;
import sources.ModelSource;

/**
 * RequestBuilder subclass created by AppRequestManager. Each override narrows its result to this
 * type so that chained calls keep it.
 */
public final class AppRequestBuilder extends RequestBuilder
{
    /**
     * resourceClass is the type this builder loads into.
     */
    public AppRequestBuilder(final Glide glide, final RequestManager requestManager, final Class resourceClass, final Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    @Override
    public final RequestBuilder J(final ModelSource source) {
        // Both load overloads, for a ModelSource and for a String, go through L.
        return (AppRequestBuilder)super.L(source);
    }

    @Override
    public final RequestBuilder K(final String s) {
        return (AppRequestBuilder)super.L(s);
    }

    @Override
    public final Object clone() {
        // clone, d_4 and F_3 all go through super.F_3, so every copy path behaves the same.
        return (AppRequestBuilder)super.F_3();
    }

    @Override
    public final BaseRequestOptions j() {
        // Sets the flag and returns this without calling the superclass, so no other builder state
        // changes.
        this.t = true;
        return this;
    }

    @Override
    public final BaseRequestOptions g(final com.bumptech.glide.load.resource.bitmap.m_2 value) {
        return (AppRequestBuilder)this.t(com.bumptech.glide.load.resource.bitmap.m_2.g, value);
    }

    @Override
    public final BaseRequestOptions A(final h_2 transformation) {
        return (AppRequestBuilder)this.y(transformation, true);
    }

    @Override
    public final BaseRequestOptions B() {
        return (AppRequestBuilder)super.B();
    }

    @Override
    public final RequestBuilder C() {
        return (AppRequestBuilder)super.C();
    }

    @Override
    public final RequestBuilder D_4(final BaseRequestOptions options) {
        return (AppRequestBuilder)super.D_4(options);
    }

    @Override
    public final RequestBuilder F_3() {
        return (AppRequestBuilder)super.F_3();
    }

    @Override
    public final RequestBuilder I() {
        return (AppRequestBuilder)super.I();
    }

    @Override
    public final BaseRequestOptions a(final BaseRequestOptions options) {
        // Sends a to D_4 rather than super.a, so merging options here takes the builder's D_4
        // path.
        return (AppRequestBuilder)super.D_4(options);
    }

    @Override
    public final BaseRequestOptions c() {
        return (AppRequestBuilder)super.c();
    }

    @Override
    public final BaseRequestOptions d_4() {
        return (AppRequestBuilder)super.F_3();
    }

    @Override
    public final BaseRequestOptions e(final Class type) {
        return (AppRequestBuilder)super.e(type);
    }

    @Override
    public final BaseRequestOptions f(final com.bumptech.glide.load.engine.m_2 value) {
        return (AppRequestBuilder)super.f(value);
    }

    @Override
    public final BaseRequestOptions h(final int i) {
        return (AppRequestBuilder)super.h(i);
    }

    @Override
    public final BaseRequestOptions k() {
        return (AppRequestBuilder)super.k();
    }

    @Override
    public final BaseRequestOptions l() {
        return (AppRequestBuilder)super.l();
    }

    @Override
    public final BaseRequestOptions m() {
        return (AppRequestBuilder)super.m();
    }

    @Override
    public final BaseRequestOptions o(final int first, final int second) {
        return (AppRequestBuilder)super.o(first, second);
    }

    @Override
    public final BaseRequestOptions p(final int i) {
        return (AppRequestBuilder)super.p(i);
    }

    @Override
    public final BaseRequestOptions q(final Priority priority) {
        return (AppRequestBuilder)super.q(priority);
    }

    @Override
    public final BaseRequestOptions t(final RequestOption option, final Object value) {
        return (AppRequestBuilder)super.t(option, value);
    }

    @Override
    public final BaseRequestOptions u(final RequestKey key) {
        return (AppRequestBuilder)super.u(key);
    }

    @Override
    public final BaseRequestOptions v() {
        return (AppRequestBuilder)super.v();
    }

    @Override
    public final BaseRequestOptions w(final Resources.Theme theme) {
        return (AppRequestBuilder)super.w(theme);
    }
}
