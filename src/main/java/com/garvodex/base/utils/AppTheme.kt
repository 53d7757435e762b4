package com.garvodex.base.utils

/**
 * The theme choice that AppPreferences stores by name (toString gives "Light", "Dark", "OS").
 */
enum class AppTheme {
    Light,
    Dark,
    OS,
}
