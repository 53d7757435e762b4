package com.garvodex.base.utils;

/**
 * A calendar day: year, month (1-based) and day of month.
 */
public record SimpleDate(int year, int month, int day) {
}
