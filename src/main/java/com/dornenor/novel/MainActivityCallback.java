/*
 * Kotlin no-argument function whose invoke reads MainActivity.FIRST_PAGE and returns
 * Unit.INSTANCE.
 */
package com.dornenor.novel;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class MainActivityCallback implements Function0<Object> {
    @Override
    public final Object invoke() {
        final int state = MainActivity.FIRST_PAGE;
        return Unit.INSTANCE;
    }
}
