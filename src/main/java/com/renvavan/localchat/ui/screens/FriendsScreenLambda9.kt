package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object FriendsScreenLambda9 {

    /**
     * Card for the scanning message, built like lambda_5 with full width, 12dp corners and the
     * same fill, but wrapping lambda_8. Keep the two consistent when restyling.
     */
    val lambda_9: @Composable LazyItemScope.() -> Unit = {
        val shape = RoundedCornerShape(12.dp)
        Surface(
            modifier = Modifier.Companion.fillMaxWidth(),
            shape = shape,
            color = Color(4280032286L),
            content = FriendsScreenLambda8.lambda_8
        )
    }
}
