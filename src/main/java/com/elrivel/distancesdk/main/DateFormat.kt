/*
 * Formats and parses the SDK's times in the device's default time zone, space-separated for
 * lastUpdate and with a T for uploaded records. Each call builds its own SimpleDateFormat, so no
 * formatter is shared between threads. The parse helpers throw ParseException on text that does
 * not match their pattern.
 */
package com.elrivel.distancesdk.main

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date helpers of the SDK and its worker, all in the device's time zone.
 */
private const val FITNESS_DATE = "yyyy-MM-dd HH:mm:ss"
private const val UPLOAD_DATE = "yyyy-MM-dd'T'HH:mm:ss"

/**
 * Locale.US keeps the digits and separators ASCII, whatever the device's locale.
 */
private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US)

/**
 * The date format of lastUpdate, e.g. "2026-12-16 08:10:00"; whole seconds.
 */
fun convertFormat(date: Date): String = format(FITNESS_DATE).format(date)

/**
 * Reverses convertFormat into epoch milliseconds. The milliseconds that convertFormat dropped come
 * back as zero.
 */
fun convertDateFitnessToTimestamp(date: String): Long = format(FITNESS_DATE).parse(date)!!.time

/**
 * The day of [date], as its midnight in the pattern that daysBetweenDates parses, so that days
 * between two of them count calendar days.
 */
fun dayCompare(date: Date): String = format("yyyy-MM-dd 00:00:00").format(date)

/**
 * The start of the hour of [timestamp], e.g. 08:00:00 for 08:30:15.
 */
fun hourStart(timestamp: Long): Long =
    convertDateFitnessToTimestamp(format("yyyy-MM-dd HH:00:00").format(Date(timestamp)))

/**
 * Returns the four-digit year as text, e.g. "yyyy" gives 2024 style output for any date.
 */
fun year(date: Date): String? = format("yyyy").format(date)

/**
 * Day of the month.
 */
fun day(date: Date): String? = format("dd").format(date)

/**
 * Wraps the epoch milliseconds as they are. Despite the nullable return type, the result is never
 * null.
 */
fun timeStampToDate(timestamp: Long): Date? = Date(timestamp)

/**
 * The date, from and to of the uploaded records, e.g. "2026-12-16T08:59:59".
 */
fun dayFitness(date: Date): String? = format(UPLOAD_DATE).format(date)

/**
 * Reverses dayFitness into epoch milliseconds. Text without the T, such as convertFormat output,
 * throws.
 */
fun convertToTimestamp(date: String): Long = format(UPLOAD_DATE).parse(date)!!.time
