/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.jalreno.app.ui

internal val CheckedNullContentType: (Any?) -> Nothing? = { null }
