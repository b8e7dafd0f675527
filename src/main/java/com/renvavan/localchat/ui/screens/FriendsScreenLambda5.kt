package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object FriendsScreenLambda5 {

    /**
     * Full-width card with 12dp corners wrapping lambda_4. It uses the same fill as lambda_9, so
     * change both together to keep the cards matching.
     */
    val lambda_5: @Composable LazyItemScope.() -> Unit = {
        val shape = RoundedCornerShape(12.dp)
        Surface(
            modifier = Modifier.Companion.fillMaxWidth(),
            shape = shape,
            color = Color(4280032286L),
            content = FriendsScreenLambda4.lambda_4
        )
    }
}
