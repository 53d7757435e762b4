/*
 * Two constants, Listen and Review, and the enum holds no data or methods.
 */
package com.garvodex.base.db

enum class AfterPlayTaskEnum {
    Listen,
    Review
}
