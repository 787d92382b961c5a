/*
 * States the widget can be in, from setup through errors.
 */
package kr.evrorel.qrwidget.data

enum class WidgetState {
    NEED_SETUP,
    READY,
    REFRESHING,
    LIVE_STREAMING,
    NEED_DAILY_AUTH,
    AUTH_ERROR,
    ERROR
}
