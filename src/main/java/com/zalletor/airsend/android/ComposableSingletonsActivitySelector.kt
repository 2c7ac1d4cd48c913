/*
 * Holds one shared composable lambda that draws a clear icon at the standard button icon size,
 * with "Cancel" as its accessibility description.
 */
package com.zalletor.airsend.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsActivitySelector {
    /**
     * The RowScope receiver lets this lambda be passed directly as a button's row content.
     */
    val cancelIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = "Cancel",
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )
    }
}
