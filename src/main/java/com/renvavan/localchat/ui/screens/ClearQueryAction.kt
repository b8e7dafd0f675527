/*
 * A no-argument callback that empties the bound query state; Compose recomposes whatever reads it.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearQueryAction(
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        query.value = ""
    }
}
