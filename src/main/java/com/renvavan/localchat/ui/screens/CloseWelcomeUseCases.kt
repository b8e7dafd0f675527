/*
 * Callback that sets its shared showUseCases flag to false, the same action CloseUseCases
 * performs.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

class CloseWelcomeUseCases(
    private val showUseCases: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        showUseCases.value = false
    }
}
