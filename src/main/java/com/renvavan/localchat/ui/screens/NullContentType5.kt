/*
 * Returns null for any item, so every item gets no content type.
 */
package com.renvavan.localchat.ui.screens

internal object NullContentType5 : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
