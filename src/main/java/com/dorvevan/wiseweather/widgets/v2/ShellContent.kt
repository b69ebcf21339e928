/*
 * Wraps a composable lambda as an object that simply runs it when invoked.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable

internal class ShellContent(
    private val content: @Composable () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        content()
    }
}
