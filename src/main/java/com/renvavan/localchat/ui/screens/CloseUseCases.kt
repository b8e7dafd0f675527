/*
 * Callback that sets the shared showUseCases flag to false; it holds no other state.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

class CloseUseCases(
    private val showUseCases: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        showUseCases.value = false
    }
}
