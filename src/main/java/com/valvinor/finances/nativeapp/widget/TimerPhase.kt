/*
 * Names the three states that the stored timer moves between.
 */
package com.valvinor.finances.nativeapp.widget

enum class TimerPhase {
    Idle,
    Running,
    Paused,
}
