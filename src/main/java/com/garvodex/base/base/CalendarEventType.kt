/*
 * Three constants, LISTEN, REPEAT and EVENT, with no fields or methods.
 */
package com.garvodex.base.base

enum class CalendarEventType {
    LISTEN,
    REPEAT,
    EVENT
}
