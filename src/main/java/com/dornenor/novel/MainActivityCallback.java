package com.dornenor.novel;

import functions.BooleanSupplier;

import kotlin.Unit;

public final class MainActivityCallback implements BooleanSupplier {
    /**
     * Always returns Unit.INSTANCE; the state read does not affect the result.
     */
    @Override
    public final Object invoke() {
        final int state = MainActivity.DEFAULT_STATE;
        return Unit.INSTANCE;
    }
}
