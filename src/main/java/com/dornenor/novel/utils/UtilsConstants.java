/*
 * Declares a final class that holds no members.
 */
package com.dornenor.novel.utils;

public final class UtilsConstants {
}
