/*
 * Callback that sets the shared showUseCases flag to true; CloseUseCases sets it back.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

class OpenUseCases(
    private val showUseCases: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        showUseCases.value = true
    }
}
