package com.dornenor.novel;

import android.content.res.Resources;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.h_2;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import options.RequestKey;
import options.RequestOption;

/**
 * Glide options subclass. Each chainable method is overridden to return this type so that chained
 * calls keep it; the casts only narrow what the superclass returns.
 */
public final class AppRequestOptions extends RequestOptions
{
    /**
     * Copies the given options onto this instance. AppRequestManager uses it to wrap plain
     * RequestOptions.
     */
    public final AppRequestOptions applyOptions(final BaseRequestOptions options) {
        return (AppRequestOptions)super.a(options);
    }

    @Override
    public final Object clone() {
        // clone goes through d_4, so copies keep this subclass type.
        return (AppRequestOptions)super.d_4();
    }

    @Override
    public final BaseRequestOptions j() {
        // Sets the flag and returns this without calling the superclass, so nothing else changes.
        this.t = true;
        return this;
    }

    @Override
    public final BaseRequestOptions g(final com.bumptech.glide.load.resource.bitmap.m_2 value) {
        // Stores the value under the option key m_2.g instead of using the superclass setter.
        return (AppRequestOptions)this.t(com.bumptech.glide.load.resource.bitmap.m_2.g, value);
    }

    @Override
    public final BaseRequestOptions A(final h_2 transformation) {
        return (AppRequestOptions)this.y(transformation, true);
    }

    @Override
    public final BaseRequestOptions B() {
        return (AppRequestOptions)super.B();
    }

    @Override
    public final BaseRequestOptions a(final BaseRequestOptions options) {
        return (AppRequestOptions)super.a(options);
    }

    @Override
    public final BaseRequestOptions b() {
        return (AppRequestOptions)super.b();
    }

    @Override
    public final BaseRequestOptions d_4() {
        return (AppRequestOptions)super.d_4();
    }

    @Override
    public final BaseRequestOptions e(final Class type) {
        return (AppRequestOptions)super.e(type);
    }

    @Override
    public final BaseRequestOptions f(final com.bumptech.glide.load.engine.m_2 value) {
        return (AppRequestOptions)super.f(value);
    }

    @Override
    public final BaseRequestOptions h(final int i) {
        return (AppRequestOptions)super.h(i);
    }

    @Override
    public final BaseRequestOptions k() {
        return (AppRequestOptions)super.k();
    }

    @Override
    public final BaseRequestOptions l() {
        return (AppRequestOptions)super.l();
    }

    @Override
    public final BaseRequestOptions m() {
        return (AppRequestOptions)super.m();
    }

    @Override
    public final BaseRequestOptions o(final int first, final int second) {
        return (AppRequestOptions)super.o(first, second);
    }

    @Override
    public final BaseRequestOptions p(final int i) {
        return (AppRequestOptions)super.p(i);
    }

    @Override
    public final BaseRequestOptions q(final Priority priority) {
        return (AppRequestOptions)super.q(priority);
    }

    @Override
    public final BaseRequestOptions t(final RequestOption option, final Object value) {
        return (AppRequestOptions)super.t(option, value);
    }

    @Override
    public final BaseRequestOptions u(final RequestKey key) {
        return (AppRequestOptions)super.u(key);
    }

    @Override
    public final BaseRequestOptions v() {
        return (AppRequestOptions)super.v();
    }

    @Override
    public final BaseRequestOptions w(final Resources.Theme theme) {
        return (AppRequestOptions)super.w(theme);
    }
}
