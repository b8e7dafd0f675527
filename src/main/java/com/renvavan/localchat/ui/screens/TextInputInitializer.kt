/*
 * Singleton factory returning a new observable String state, starting empty, on every call.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TextInputInitializer : Function0<MutableState<String>> {
    override operator fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
