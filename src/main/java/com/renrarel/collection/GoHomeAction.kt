/*
 * Sends navigation back to the home screen by setting the screen state.
 */
package com.renrarel.collection

import androidx.compose.runtime.MutableState

internal fun goHome(screen: MutableState<String>) { screen.value = "home" }
