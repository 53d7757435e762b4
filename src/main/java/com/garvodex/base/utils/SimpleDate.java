package com.garvodex.base.utils;

/**
 * A calendar day: year, month (1-12) and day of month.
 */
public record SimpleDate(int year, int month, int day) {
}
