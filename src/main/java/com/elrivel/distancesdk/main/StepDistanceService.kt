package com.elrivel.distancesdk.main

/**
 * The top-level private modifier keeps this constant visible only within this file.
 */
private const val FITNESS_DATA = "{path}"
