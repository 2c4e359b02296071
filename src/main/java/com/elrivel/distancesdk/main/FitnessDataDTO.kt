/*
 * Holds the upload body and the API's reply as plain holders. Their fields are nullable, so a
 * record can exist before its totals are known.
 */
package com.elrivel.distancesdk.main

/**
 * One hourly record uploaded to the fitness API: when it was built ([date]) and the span read
 * ([from] midnight to [to] the end of the hour), with the running totals of that day.
 * [calories] stays null until the record's read has answered.
 */
class FitnessDataDTO(
    var companyId: Int?,
    var customerRefKey: String?,
    val date: String?,
    val from: String?,
    val to: String?,
    var step: Long? = null
) {
    /**
     * osType, distance and calories are not constructor parameters, so they are set after the
     * record is built.
     */
    var osType: String? = null
    var distance: Double? = null
    var calories: Double? = null
}

/**
 * The body of one upload: the records of one day.
 */
class FitnessDataListDTO(val fitnessData: List<FitnessDataDTO>)

/**
 * The fitness API's answer.
 */
class FitnessDataDAO(val status: String?, val message: String?)
