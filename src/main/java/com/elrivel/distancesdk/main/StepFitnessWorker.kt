/*
 * Reads hourly step, distance and calorie totals from Google Fit history for each day from a
 * stored last-update timestamp up to now, and uploads them through a Retrofit service as a
 * WorkManager job. doWork reads the input data and calls getActivityData, which counts the days
 * and hours to cover and starts with today's hours or hands off to updateDiff. For each day,
 * insertData writes a zero-step point, then updateFitnessData(count, ...) adds one FitnessDataDTO
 * per hour and starts one history read per entry. printData, dumpDataSet and sendFitnessData fill
 * the entries through the shared index, and the filled list is uploaded. A 200 reply calls
 * updateDiff for the next day, and the chain ends by counting down the finished latch.
 */
package com.elrivel.distancesdk.main

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StepFitnessWorker(context: Context,
                        parameter: WorkerParameters)
    : Worker(context, parameter) {

    /**
     * Position in fitnessListData that the next read result fills, in the order results arrive. It
     * is reset to 0 after each 200 upload.
     */
    private var index = 0
    private var userId: String = ""
    private var steps: Int = 0
    private var calories: Float = 0f
    private var distance: Float = 0f
    /**
     * Number of hourly entries for the current day. sendFitnessData uploads once index reaches it.
     */
    private var countHour: Int = 0
    /**
     * Counts the days already started in the chain. updateDiff treats 0 as today, and the chain
     * ends once it exceeds dayDiff.
     */
    private var countDateDiff: Int = 0
    /**
     * When true, updateFitnessData adds one more pass so the hour in progress gets an entry.
     */
    private var checkToday: Boolean = false
    /**
     * Calendar days between the last update's date and today, each taken at midnight.
     */
    private var dayDiff: Long = 0
    /**
     * Start and end of the range for the next history read. Each pass in updateFitnessData sets
     * them just before readHistoryData builds its request from them.
     */
    private var dateFitnessStart: Long = 0
    private var dateFitnessEnd: Long = 0
    private var companyId: Int = 0
    /**
     * Set from applicationContext in doWork. When it is null, insertData and readHistoryData
     * return null and start nothing.
     */
    private var context: Context? = null

    /**
     * Counted down when the chain of inserts, reads and uploads ends; failed tells that it ended
     * on a failed read or upload.
     */
    private val finished = CountDownLatch(1)
    private var failed = false

    /**
     * Read access to the six step, distance and calorie types. getGoogleAccount passes it to
     * GoogleSignIn to get the account used by the history client.
     */
    private val fitnessOptions: FitnessOptions by lazy {
        FitnessOptions.builder()
            .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
            .build()
    }

    /**
     * Entries for the day being processed, one per hour. It is cleared after a 200 upload.
     */
    private var fitnessListData = mutableListOf<FitnessDataDTO>()
    private var lastUpdate: Long = 0
    /**
     * Nullable last-update timestamp from the input data. getActivityData later replaces it with
     * startTimeStamp, and getLastUpdate reads it.
     */
    private var setLastUpdate: Long ?= 0

    /**
     * endPoint and apiKey must be set before stepDistanceService is first used, because the lazy
     * service captures them when it is built. doWork sets both before any upload.
     */
    private var endPoint: String = ""
    private var path: String = ""
    private var apiKey: String = ""

    private val stepDistanceService: StepDistanceService by lazy {
        StepDistanceService.createForFitnessData(endPoint, apiKey)
    }

    /**
     * The inserts, reads and uploads run in Task and Retrofit callbacks on the main thread; doWork
     * waits for them to end. A failed read or upload asks WorkManager to retry the run.
     */
    override fun doWork(): Result {

        // A missing key gives 0 for the timestamps and companyId, and an empty string for the text
        // values.
        setLastUpdate = inputData.getLong("lastUpdate", 0)
        userId = inputData.getString("userId") ?: ""
        endPoint = inputData.getString("endPoint") ?: ""
        path = inputData.getString("path") ?: ""
        apiKey = inputData.getString("apiKey") ?: ""
        companyId = inputData.getInt("companyId", 0)
        context = applicationContext
        // getActivityData only starts asynchronous tasks and returns at once, so await blocks this
        // worker thread until fail, the finish branch of updateDiff, or onStopped counts the latch
        // down.
        getActivityData()
        finished.await()

        return if (failed) Result.retry() else Result.success()
    }

    /**
     * WorkManager stopped the run, so doWork stops waiting; its result is then ignored.
     */
    override fun onStopped() {
        finished.countDown()
    }

    /**
     * The flag is set before countDown, so doWork sees it when await returns.
     */
    private fun fail() {
        failed = true
        finished.countDown()
    }

    /**
     * Returns setLastUpdate, or 0 when it is null, and mirrors the value into the lastUpdate
     * field.
     */
    private fun getLastUpdate(): Long {
        if (setLastUpdate != null) {
            lastUpdate = setLastUpdate!!
            return setLastUpdate!!
        }
        return 0
    }

    /**
     * Both strings must match the yyyy-MM-dd HH:mm:ss pattern, or parse throws. ChronoUnit.DAYS
     * counts whole 24-hour periods and truncates. For example, 00:00:00 to 23:59:59 of the next
     * day gives 1. getActivityData passes midnight values, so the result is a plain difference in
     * days.
     */
    fun daysBetweenDates(start: String, end: String): Long {
        val myFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val startTime: LocalDateTime = LocalDateTime.parse(start, myFormat)
        val stopTime: LocalDateTime = LocalDateTime.parse(end, myFormat)

        val days = ChronoUnit.DAYS.between(startTime, stopTime)

        println("START => $startTime")
        println("END => $stopTime")
        println("DIFFERENCE => $days days")

        return days
    }

    /**
     * Works out the span to cover from the last update to now. countDay is the whole days in that
     * span, and dayDiff is the calendar-day difference between the two dates at midnight. If both
     * dates fall on the same day, today's hours are processed directly; otherwise updateDiff walks
     * the days starting with today.
     */
    private fun getActivityData() {
        val lastUpdate = getLastUpdate()
        val startDate = timeStampToDate(lastUpdate)
        val startDateFitnessFormat = startDate?.let { convertFormat(it) }
        val startTimeStamp: Long = if (startDateFitnessFormat != null) convertDateFitnessToTimestamp(startDateFitnessFormat) else 0
        val dateForCalculateEnd = Date()
        val calForCalculateEnd = Calendar.getInstance()
        calForCalculateEnd.time = dateForCalculateEnd
        val endMonth: Int = calForCalculateEnd.get(Calendar.MONTH)
        val endDate = convertFormat(dateForCalculateEnd)
        val endTimeStamp: Long = convertDateFitnessToTimestamp(endDate)
        val timeDiff = (endTimeStamp - hourStart(startTimeStamp)) / 1000
        // Whole hours since the start of the last update's hour. Example: 08:30 to 10:20 gives
        // countHour 2, for hours 8 and 9; the hour in progress is added later.
        val countHour = ((timeDiff / 60) / 60).toInt()
        val countDay = countHour / 24
        val calForCalculateStart = Calendar.getInstance()
        if (startDate != null) {
            calForCalculateStart.time = startDate
        }
        val startMonth = calForCalculateStart.get(Calendar.MONTH)
        val startCal = Calendar.getInstance()
        val endCal = Calendar.getInstance()
        // When the last update gives no date, the start year and day fall back to 0.
        val startYear: Int = startDate?.let { year(it) }?.toInt() ?: 0
        val startDay: Int = startDate?.let { day(it) }?.toInt() ?: 0
        val endYear: Int = year(dateForCalculateEnd)!!.toInt()
        val endDay: Int = day(dateForCalculateEnd)!!.toInt()
        startCal.set(startYear, startMonth, startDay, 0, 0, 0)
        endCal.set(endYear, endMonth, endDay, 0, 0, 0)
        val startCalDate = startCal.time
        val startDateCompare = dayCompare(startCalDate)
        val endCalDate = endCal.time
        val endDateCompare = dayCompare(endCalDate)
        dayDiff = daysBetweenDates(startDateCompare, endDateCompare)
        // Same day: countDateDiff 1 makes updateDiff finish right after this day's upload when
        // dayDiff is 0. The continuation passes the lastUpdate captured before setLastUpdate
        // changes.
        if (dayDiff == 0L) {
            if (countHour > 0) {
                setLastUpdate = startTimeStamp
            }
            countDateDiff = 1
            checkToday = true
            val task: Task<Void>? = insertData()
            task?.continueWith {
                updateFitnessData(countHour, lastUpdate, countDay, isFirst = false)
            }
        } else {
            // Several days: countDateDiff 0 makes updateDiff begin with today's hours.
            countDateDiff = 0
            setLastUpdate = startTimeStamp
            updateDiff()
        }
    }

    // Adds one hourly entry per pass and reads its history; the final pass uploads the collected entries.
    private fun updateFitnessData(count: Int, timestampLastUpdate: Long, countDay: Int, isFirst: Boolean) {
        // A local copy, so the hour rollover can count down the remaining days.
        var countDay = countDay
        countHour = count
        val cal = Calendar.getInstance()
        var date = timeStampToDate(timestampLastUpdate)
        val calLastUpdate = Calendar.getInstance()
        if (date != null) {
            calLastUpdate.time = date
        }
        var hour = calLastUpdate.get(Calendar.HOUR_OF_DAY)
        // Example: countHour 2 becomes 3, giving entries for hours 8, 9 and 10, with pass 3 as the
        // upload pass.
        if (checkToday) countHour++
        if (!isFirst) {
            if (countHour > 0) {
                var pass = 0
                // Runs countHour + 1 passes. Passes 0 to countHour - 1 each add an entry and start
                // a read. The pass numbered countHour only calls the upload, then breaks.
                while (true) {
                    // Rolling past 23 moves to the next day. countDay 3 drops to 2 and sets the
                    // date to now minus 2 days; when it reaches 0 the date becomes today. Adding
                    // to DAY_OF_WEEK shifts the date by whole days.
                    if (hour == 24) {
                        if (--countDay > 0) {
                            val calDay = Calendar.getInstance()
                            calDay.add(Calendar.DAY_OF_WEEK, -countDay)
                            date = calDay.time
                        } else {
                            date = Date()
                        }
                        hour = 0
                    }
                    if (date != null) {
                        calLastUpdate.time = date
                    }

                    val year = calLastUpdate.get(Calendar.YEAR)
                    val month = calLastUpdate.get(Calendar.MONTH)
                    val day = calLastUpdate.get(Calendar.DAY_OF_MONTH)
                    // The read range always starts at midnight of the entry's day.
                    cal.set(year, month, day, 0, 0, 0)
                    dateFitnessStart = convertDateFitnessToTimestamp(convertFormat(cal.time))
                    // An entry covers midnight to hour:59:59 of the same day, not just that
                    // hour.
                    cal.set(year, month, day, hour, 59, 59)

                    // This pass runs synchronously in the same continuation that started the
                    // reads, so no read has reported yet. The first entry's calories are still
                    // null, and the no-arg updateFitnessData returns without uploading. The real
                    // upload comes from sendFitnessData.
                    if (pass == countHour) {
                        cal.set(year, month, day, hour, 0, 0)
                        updateFitnessData()
                    } else {
                        // hour moves on for the next pass, but cal was already set, so
                        // dateFitnessEnd uses the hour before this increment.
                        hour++
                        dateFitnessEnd = convertDateFitnessToTimestamp(convertFormat(cal.time))
                        val dateNow = timeStampToDate(Calendar.getInstance().timeInMillis)
                        val currentDate = dateNow?.let { dayFitness(it) }
                        val toDate = timeStampToDate(dateFitnessEnd)?.let { dayFitness(it) }
                        val fromDate = timeStampToDate(dateFitnessStart)?.let { dayFitness(it) }
                        fitnessListData.add(FitnessDataDTO(
                            null,
                            null,
                            currentDate,
                            fromDate,
                            toDate,
                            0L)
                        )
                        // The request is built synchronously from dateFitnessStart and
                        // dateFitnessEnd, so the next pass can safely overwrite them.
                        readHistoryData()
                    }
                    // Post-increment: this compares the pass just run, so the pass numbered
                    // countHour is the last one.
                    if (pass++ == countHour) break
                }
            }
        }
    }

    /**
     * Requires a non-empty list, because first() throws on an empty one. It uploads only once the
     * first entry has calories, which happens when sendFitnessData has filled it.
     */
    private fun updateFitnessData() {
        val cal = Calendar.getInstance()
        if (fitnessListData.first().calories != null) {
            // A zero step count takes the value of the entry before it, already carried forward.
            // Steps 120, 0, 0 become 120, 120, 120.
            for ((index, data: FitnessDataDTO) in fitnessListData.withIndex()) {
                if (data.step == 0L && index != 0) {
                    fitnessListData[index].step = fitnessListData[index - 1].step
                }
            }
            // Builds new entries holding the current time and each entry's from and to strings, in
            // the list's order before sorting.
            val listData = mutableListOf<FitnessDataDTO>()
            for (data: FitnessDataDTO in fitnessListData) {
                val dateNow = timeStampToDate(cal.timeInMillis)?.let { dayFitness(it) }
                val dateLimit: String? = data.to
                val dateFrom: String? = data.from
                listData.add(FitnessDataDTO(null, null, dateNow, dateFrom, dateLimit))
            }

            // sortBy is stable, so the last sort by step decides the order, and ties keep the
            // order from the sorts by distance and calories.
            if (fitnessListData.size > 1) {
                fitnessListData.sortBy {
                    it.calories
                }
            }
            if (fitnessListData.size > 1) {
                fitnessListData.sortBy {
                    it.distance
                }
            }
            if (fitnessListData.size > 1) {
                fitnessListData.sortBy {
                    it.step
                }
            }

            // Copies the identity fields and each sorted entry's step, calories and distance onto
            // the listData entry at the same position; listData is what gets sent.
            fitnessListData.forEachIndexed { index, fitnessDataDTO ->
                val item = listData[index]
                item.companyId = companyId
                item.customerRefKey = userId
                item.osType = "android"
                item.step = fitnessDataDTO.step
                item.calories = fitnessDataDTO.calories
                item.distance = fitnessDataDTO.distance
            }

            // Clears the running totals before the next day's reads begin.
            steps = 0
            calories = 0f
            distance = 0f
            val body = FitnessDataListDTO(listData)

            // The request runs asynchronously, and the callbacks continue the chain.
            stepDistanceService.updateFitnessData(body, path).enqueue(object: Callback<FitnessDataDAO> {
                override fun onResponse(call: Call<FitnessDataDAO>,response: Response<FitnessDataDAO>) {
                    if (response.code() == 200) {
                        fitnessListData.clear()
                        // Only a 200 reply moves on to the next day. Any other code, or a failure,
                        // ends the chain as failed.
                        index = 0
                        updateDiff()
                    } else {
                        fail()
                    }
                }
                override fun onFailure(call: Call<FitnessDataDAO>, t: Throwable) {
                    fail()
                }
            })
        }
    }

    fun updateDiff() {
        if (countDateDiff > dayDiff) {
            Log.d("Run background finish", "Success")
            finished.countDown()
        } else {
            // The day to process is now minus countDateDiff days, taken at midnight.
            val cal = Calendar.getInstance()
            cal.add(Calendar.DAY_OF_MONTH, -countDateDiff)
            val year = cal[Calendar.YEAR]
            val month = cal[Calendar.MONTH]
            val day = cal[Calendar.DAY_OF_MONTH]
            cal.set(year, month, day, 0, 0, 0)
            // Today: whole hours since midnight. At 10:20 this gives countHour 10, and checkToday
            // adds the hour in progress, so there are entries for hours 0 to 10.
            if (countDateDiff == 0) {
                val dateNow = Date()
                val dateForDate = convertFormat(dateNow)
                val dateTimestamp: Long = convertDateFitnessToTimestamp(dateForDate)
                val dateStr = convertFormat(cal.time)
                val calTimestamp: Long = convertDateFitnessToTimestamp(dateStr)
                val timeDiff = (dateTimestamp - calTimestamp) / 1000
                val countHour = ((timeDiff / 60) / 60).toInt()
                countDateDiff++
                checkToday = true
                val task: Task<Void>? = insertData()
                task?.continueWith {
                    updateFitnessData(countHour, convertDateFitnessToTimestamp(convertFormat(cal.time)), countDateDiff, isFirst = false)
                }
            } else {
                checkToday = false
                // Days between today and the last update's day get a full 24 hours starting at
                // midnight. With dayDiff 3, countDateDiff 1 and 2 cover those days, 3 covers the
                // last update's day, and 4 ends the chain.
                if (countDateDiff.toLong() != dayDiff) {
                    val convertDate = cal.time
                    countDateDiff++
                    val task: Task<Void>? = insertData()
                    task?.continueWith {
                        updateFitnessData(24, convertDateFitnessToTimestamp(convertFormat(convertDate)), countDateDiff, isFirst = false)
                    }
                } else {
                    // getLastUpdate now returns the startTimeStamp stored by getActivityData.
                    val lastUpdate = getLastUpdate()
                    val localDateLastUpdate = timeStampToDate(lastUpdate)
                    val calDateLastUpdate = Calendar.getInstance()
                    if (localDateLastUpdate != null) {
                        calDateLastUpdate.time = localDateLastUpdate
                    }
                    val lastYear = calDateLastUpdate[Calendar.YEAR]
                    val lastMonth = calDateLastUpdate[Calendar.MONTH]
                    val lastDay = calDateLastUpdate[Calendar.DAY_OF_MONTH]
                    calDateLastUpdate.set(lastYear, lastMonth, lastDay, 0, 0, 0)
                    val dateForDate = calDateLastUpdate.time
                    val dateStr = convertFormat(dateForDate)
                    val dateTimestamp: Long = convertDateFitnessToTimestamp(dateStr)
                    val timeDiff = (lastUpdate - dateTimestamp) / 1000
                    val hour = (timeDiff / 60) / 60
                    // Example: a last update at 15:40 gives hour 15 and countHour 9, covering
                    // hours 15 to 23.
                    var countHour = 24 - hour.toInt()
                    // After more than seven days the last update's day is covered in full, from
                    // hour 0.
                    if (dayDiff > 7) countHour = 24
                    countDateDiff++
                    val task: Task<Void>? = insertData()
                    task?.continueWith {
                        updateFitnessData(countHour, lastUpdate, countDateDiff, isFirst = false)
                    }
                }
            }
        }
    }

    /**
     * Returns null when context or the account is missing, and callers then start no continuation.
     * continueWith runs whether the insert succeeds or fails.
     */
    private fun insertData(): Task<Void>? {
        val dataSet: DataSet = insertFitnessData()
        var response: Task<Void>? = null
        if (context != null) {
            val account = getGoogleAccount()
            if (account != null) {
                response = Fitness.getHistoryClient(context!!, account)
                    .insertData(dataSet)
                    .addOnSuccessListener { Log.i("#### TAG", "Data insert was successful!") }
                    .addOnFailureListener { }
            }
        }
        return response
    }

    // Builds a zero-step data point from the last update up to now.
    private fun insertFitnessData(): DataSet {
        val timeLocalDate = getLastUpdate()
        val dateLocalForNow = Date()
        val dateStrNow = convertFormat(dateLocalForNow)
        val endTimeDate: Long = convertDateFitnessToTimestamp(dateStrNow)
        // Uses the earlier of the last update and now, so the point's interval never starts after
        // it ends.
        val startTime = if (endTimeDate < timeLocalDate) endTimeDate else timeLocalDate

        val dataSource = DataSource.Builder()
            .setAppPackageName("com.google.android.gms")
            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .setStreamName("TAG - step count")
            .setType(DataSource.TYPE_RAW)
            .build()

        val stepCountDelta = 0
        return DataSet.builder(dataSource)
            .add(
                DataPoint.builder(dataSource)
                    .setField(Field.FIELD_STEPS, stepCountDelta)
                    .setTimeInterval(startTime, endTimeDate, TimeUnit.MILLISECONDS)
                    .build()
            )
            .build()
    }

    private fun getGoogleAccount(): GoogleSignInAccount? {
        var account: GoogleSignInAccount? = null
        if (context != null) {
            account = GoogleSignIn.getAccountForExtension(context!!, fitnessOptions)
        }
        return account
    }

    /**
     * A successful read goes to printData. A failed read logs and calls fail, which ends the whole
     * chain with a retry.
     */
    private fun readHistoryData(): Task<DataReadResponse>? {
        val readRequest = queryFitnessData()
        var response: Task<DataReadResponse>? = null
        if (context != null) {
            val account = getGoogleAccount()
            if (account != null) {
                response = Fitness.getHistoryClient(context!!, account)
                    .readData(readRequest)
                    .addOnSuccessListener {
                        printData(it)
                    }
                    .addOnFailureListener { e ->
                        Log.e(
                            "####read",
                            "There was a problem reading the data.",
                            e
                        )
                        fail()
                    }
            }
        }
        return response
    }

    /**
     * The range set by updateFitnessData spans at most one day, so bucketing by one day gives the
     * steps from the estimated_steps stream, plus distance, calories and activity, totalled per
     * bucket.
     */
    private fun queryFitnessData(): DataReadRequest {
        val endTime = dateFitnessEnd
        val startTime = dateFitnessStart

        val dataSource = DataSource.Builder()
            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .setType(DataSource.TYPE_DERIVED)
            .setStreamName("estimated_steps")
            .setAppPackageName("com.google.android.gms")
            .build()

        return DataReadRequest.Builder()
            .aggregate(dataSource, DataType.AGGREGATE_STEP_COUNT_DELTA)
            .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
            .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
            .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
            .bucketByTime(1, TimeUnit.DAYS)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Bucketed results are read first; plain data sets are read only when there are no buckets.
     */
    private fun printData(dataReadResult: DataReadResponse) {
        // Each read starts from 0, so a field without points gives 0, not another read's value.
        steps = 0
        calories = 0f
        distance = 0f
        val buckets = dataReadResult.buckets
        if (buckets.isNotEmpty()) {
            for (bucket in dataReadResult.buckets) {
                val dataSets = bucket.dataSets
                for (dataSet in dataSets) {
                    dumpDataSet(dataSet)
                }
            }
        } else if (dataReadResult.dataSets.isNotEmpty()) {
            for (dataSet in dataReadResult.dataSets) {
                dumpDataSet(dataSet)
            }
        }
        // Every read result, with data or without, fills its entry and advances index.
        sendFitnessData(steps.toLong(), distance.toDouble(), calories.toDouble())
    }

    /**
     * Converts metres to kilometres, so 2500.0 becomes 2.5. After the increment, index equals
     * countHour only for the result that fills the last entry, and that result triggers the
     * upload. A failed read never advances index.
     */
    private fun sendFitnessData(dataStep: Long?, dataDis: Double?, dataCal: Double?) {
        val distanceKm: Double? = if (dataDis != null) {
            (dataDis / 1000)
        } else {
            null
        }
        val data = fitnessListData[index]
        data.companyId = companyId
        data.customerRefKey = userId
        data.osType = "android"
        data.step = dataStep
        data.distance = distanceKm
        data.calories = dataCal
        index++
        if (index == countHour) {
            updateFitnessData()
        }
    }

    /**
     * Each steps, calories or distance field overwrites the running total, so the last matching
     * point read wins. Points from a user_input stream count as 0, and positive steps are also
     * assigned to an hourly entry through checkTimeRange.
     */
    private fun dumpDataSet(dataSet: DataSet) {
        for (dp in dataSet.dataPoints) {
            val dataField = dp.dataType.fields
            for (field in dataField) {
                if (field.name == "steps") {
                    if ("user_input" == dp.originalDataSource.streamName) {
                        steps = 0
                    } else if (dp.getValue(field).asInt() > 0) {
                        steps = dp.getValue(field).asInt()
                        checkTimeRange(steps, dp.getEndTime(TimeUnit.MILLISECONDS))
                    } else {
                        steps = 0
                    }
                }
                if (field.name == "calories") {
                    calories = if ("user_input" == dp.originalDataSource.streamName) {
                        0f
                    } else {
                        if (dp.getValue(field).asFloat() > 0) {
                            dp.getValue(field).asFloat()
                        } else {
                            0f
                        }
                    }
                }
                if (field.name == "distance") {
                    distance = if ("user_input" == dp.originalDataSource.streamName) {
                        0f
                    } else {
                        if (dp.getValue(field).asFloat() > 0) {
                            dp.getValue(field).asFloat()
                        } else {
                            0f
                        }
                    }
                }
            }
        }
    }

    // Assigns the step count to the hourly entry whose range holds the step end time.
    private fun checkTimeRange(countStep: Int, dateStepEnd: Long) {
        // Once an in-range entry already has steps, the next entry in the list gets these steps
        // and the method returns. return@checkTimeRange leaves the whole method, because
        // forEachIndexed is inline.
        var hasData = false
        val steps = countStep.toLong()
        fitnessListData.forEachIndexed { index, entry ->
            val limitDateStep: String = entry.to ?: return@forEachIndexed
            val limitTimestamp = convertToTimestamp(limitDateStep)

            val limitDateLocal = timeStampToDate(limitTimestamp)
            val limitCal = Calendar.getInstance()
            if (limitDateLocal != null) {
              limitCal.time = limitDateLocal
            }

            val limitDayDate = timeStampToDate(limitTimestamp)
            val limitDayCal = Calendar.getInstance()
            if (limitDayDate != null) {
                limitDayCal.time = limitDayDate
            }
            val limitYear = limitDayCal[Calendar.YEAR]
            val limitMonth = limitDayCal[Calendar.MONTH]
            val limitDay = limitDayCal[Calendar.DAY_OF_MONTH]

            val stepEndDate = timeStampToDate(dateStepEnd)
            val maxDate = limitCal.time
            // The lower bound is the start of the entry's own hour, on the day of the entry's end
            // time. The upper bound is the entry's end time.
            limitCal.set(limitYear, limitMonth, limitDay, limitDayCal[Calendar.HOUR_OF_DAY], 0, 0)
            val minDate = limitCal.time

            if (hasData) {
                fitnessListData[index].step = steps
                return@checkTimeRange
            }
            if (isWithinRange(stepEndDate, minDate, maxDate)) {
                // An empty in-range entry takes the steps, and the loop keeps checking later
                // entries.
                if (entry.step != 0L) {
                    hasData = true
                } else {
                    fitnessListData[index].step = steps
                }
            }
        }
    }

    /**
     * Both bounds are inclusive, and a null date counts as in range.
     */
    private fun isWithinRange(checkDate: Date?, startDate: Date, endDate: Date): Boolean {
        return (checkDate == null || !checkDate.before(startDate)) && (checkDate == null || !checkDate.after(endDate))

    }
}
