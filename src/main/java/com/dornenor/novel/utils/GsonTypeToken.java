/*
 * Subclasses Gson's TypeToken without a type argument and adds no members.
 */
package com.dornenor.novel.utils;

import com.google.gson.reflect.TypeToken;

public final class GsonTypeToken extends TypeToken {
}
