/*
 * Builds the Glance action that runs WidgetForceRefreshAction and passes the widget ID and kind
 * through the two keys that the callback reads back.
 */
@file:JvmName("WidgetForceRefreshActionKt")

package com.dorvevan.wiseweather.widgets.v2

import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.actionRunCallback

/**
 * Both keys are shared with WidgetForceRefreshAction, which reads them in onAction.
 */
internal val PARAM_WIDGET_ID = ActionParameters.Key<Int>("widget_id")

internal val PARAM_WIDGET_KIND = ActionParameters.Key<String>("widget_kind")

fun createWidgetForceRefreshAction(widgetId: Int, widgetKind: String): Action {
    return actionRunCallback(
        callbackClass = WidgetForceRefreshAction::class.java,
        parameters = actionParametersOf(
            PARAM_WIDGET_ID to widgetId,
            PARAM_WIDGET_KIND to widgetKind,
        ),
    )
}

/**
 * These kind strings match the literal cases that WidgetForceRefreshAction compares against.
 */
private const val KIND_ADAPTIVE = "adaptive"

private const val KIND_FIXED_SQUARE = "fixed_square"

private const val KIND_FIXED_STRIP = "fixed_strip"

private const val KIND_FIXED_MEDIUM_HOURLY = "fixed_medium_hourly"

private const val KIND_RADAR = "radar"

private const val KIND_SPACE_SMALL = "space_small"

private const val KIND_SPACE_MEDIUM = "space_medium"

private const val TAG = "WidgetForceRefreshAction"
