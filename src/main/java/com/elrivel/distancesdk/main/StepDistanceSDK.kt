/*
 * Syncs hourly step, distance and calorie totals from Google Fit to a remote service, then
 * schedules a periodic background worker. A subclass activity supplies settings through the
 * abstract members and must also implement StepDistanceSDKInterface. It also forwards its activity
 * and permission results to onResultContinue and onRequestPermissionsResultContinue. Control runs
 * from updateStepAndDistance through the permission callbacks and Fit sign-in into a day-by-day
 * chain: a zero-step insert, one History read per hour, then a POST whose success starts the next
 * day. The hourly entries in fitnessListData, the response counter index and countHour are shared
 * across these asynchronous callbacks and are reset before each chain and each day.
 */
package com.elrivel.distancesdk.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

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
import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every cast of this to StepDistanceSDKInterface fails unless the concrete subclass implements it.
 * The context stored by updateStepAndDistance must be set before any Fit call, because several
 * calls cast it to Activity.
 */
abstract class StepDistanceSDK: AppCompatActivity() {

    /**
     * True selects today on the next update() call; after that, countDate counts the days already
     * handled by the first sync.
     */
    private var isToday = true
    /**
     * Copies refreshed each time getLastUpdate, getIsFirstUpdate and getIsRunBackground run; the
     * abstract properties stay the source of the values.
     */
    private var isFirstUpdate: Boolean? = true
    private var isRunBackground: Boolean? = false
    private var lastUpdate: Long? = null
    /**
     * Number of hourly entries expected for the current day; sendFitnessData posts once index
     * reaches it.
     */
    private var countHour = 0
    private var countDate = 0
    /**
     * Day offset from today used by updateDiff; it runs from 0 up to dayDiff, and once it passes
     * dayDiff the catch-up sync ends.
     */
    private var countDateDiff = 0
    private var context: Context? = null
    /**
     * True while the day being built is today, which makes updateFitnessData add one entry for the
     * current, unfinished hour.
     */
    private var checkToday = false
    /**
     * Time range of the next History read. updateFitnessData rewrites it for each hour, and
     * queryFitnessData reads it synchronously inside readHistoryData, so each request keeps its
     * own range.
     */
    private var dateFitnessStart:Long = 0
    private var dateFitnessEnd:Long= 0
    /**
     * Days to catch up, taken from getPreviousDay in getActivityData.
     */
    private var dayDiff:Long = 0
    /**
     * Hourly entries of the day in progress, in hour order; the History responses fill them, and
     * the list is cleared before each day.
     */
    private var fitnessListData = mutableListOf<FitnessDataDTO>()
    /**
     * Count of History responses received for the day; it picks the entry sendFitnessData fills,
     * so entries are filled in the order responses arrive.
     */
    private var index = 0
    /**
     * Values of the latest response; printData resets them and dumpDataSet writes them.
     */
    private var steps = 0
    private var calories = 0f
    private var distance = 0f

    /**
     * Settings supplied by the subclass; a null from any of them falls back to an empty string, 0,
     * true or false in the matching private getter. The three var properties are also assigned
     * here: setLastUpdate as each day is processed, setIsFirstUpdate after the first sync and
     * setIsRunBackground once the worker is queued.
     */
    protected abstract fun setCompanyId(): Int?
    protected abstract fun setUserId(): String?
    protected abstract fun setEndPoint(): String?
    protected abstract fun setApiKey(): String?
    protected abstract fun setPath(): String?
    protected abstract fun setPreviousDay(): Int?
    protected abstract var setLastUpdate: Long?
    protected abstract var setIsFirstUpdate: Boolean?
    protected abstract var setIsRunBackground: Boolean?

    private val stepDistanceService: StepDistanceService by lazy {
        // Built on first use, so the endpoint and API key are read once, at the first POST; later
        // values of setEndPoint or setApiKey do not reach this instance.
        StepDistanceService.createForFitnessData(
            getEndPoint(),getApiKey()
        )
    }

    /**
     * Each of these getters calls its abstract setter and maps null to an empty string or 0.
     */
    private fun getEndPoint(): String {
        return if(setEndPoint() != null){
            setEndPoint() ?: ""
        }else{
            ""
        }
    }

    private fun getPath(): String {
        return if(setPath() != null){
            setPath() ?: ""
        }else{
            ""
        }
    }

    private fun getApiKey(): String {
        return if(setApiKey() != null){
            setApiKey() ?: ""
        }else{
            ""
        }
    }

    private fun getCompanyId(): Int {
        return if(setCompanyId() != null){
            setCompanyId() ?: 0
        }else{
            0
        }
    }

    private fun getCustomerRefKey(): String {
        return if(setUserId() != null){
            setUserId() ?: ""
        }else{
            ""
        }
    }

    /**
     * Whole days between the last update and now, capped at setPreviousDay, or 0 when
     * setPreviousDay is null. Example: a last update three days back with setPreviousDay 7 gives
     * 3, and ten days back gives 7. A null previous date becomes an empty string, which
     * LocalDateTime.parse in daysBetweenDates rejects with DateTimeParseException.
     */
    private fun getPreviousDay(): Int {
        val currentDate = dayCompare(Date())
        val previousDate = timeStampToDate(getLastUpdate())?.let { dayCompare(it) }
        val diff = daysBetweenDates(previousDate ?: "", currentDate)
        val diffFinal = if(diff < (setPreviousDay() ?: 0)){
            diff.toInt()
        }else{
            setPreviousDay() ?: 0
        }
        return if(setPreviousDay() != null){
            diffFinal
        }else{
            0
        }
    }

    /**
     * Returns setLastUpdate, or 0 when it is null, and copies it into lastUpdate.
     */
    private fun getLastUpdate(): Long {
        val updateLastUpdate = if(setLastUpdate != null){
            lastUpdate = setLastUpdate
            lastUpdate ?: 0
        }else {
            0
        }
        return updateLastUpdate
    }

    /**
     * A null value counts as a first update, so the three-day first sync runs.
     */
    private fun getIsFirstUpdate(): Boolean {
        val isFirst = if(setIsFirstUpdate != null){
            isFirstUpdate = setIsFirstUpdate
            isFirstUpdate ?: true
        }else {
            true
        }
        return isFirst
    }


    /**
     * A null value counts as false, meaning no worker has been scheduled.
     */
    private fun getIsRunBackground(): Boolean {

        val isBackground = if(setIsRunBackground != null){
            isRunBackground = setIsRunBackground
            isRunBackground ?: false
        }else {
            false
        }

        return isBackground
    }

    /**
     * Callbacks the subclass implements; this class reaches them by casting itself.
     * updateStepAndDistance calls onCheckPermissionApprove, and the sync goes on only when the
     * subclass then calls checkPermissionApprovedContinue. onRequestRuntimePermissionsDenied
     * carries the action ordinal to resume with, and onSuccess ends a sync.
     */
    interface StepDistanceSDKInterface{

        fun onCheckPermissionApprove(context: Context)
        fun onRequestPermissionsDenied(context: Context)
        fun onRequestRuntimePermissionsDenied(context: Context, ordinal: Int)
        fun onSuccess(context: Context)
    }

    /**
     * Meant for the subclass's onActivityResult. The request code is the FitActionRequestCode
     * ordinal given to GoogleSignIn.requestPermissions, so 0 to 2; on RESULT_OK any other code
     * throws ArrayIndexOutOfBoundsException. Other result codes are only logged.
     */
    protected fun onResultContinue(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            RESULT_OK -> {
                performActionForRequestCode(FitActionRequestCode.values()[requestCode])
            }
            else -> {
                oAuthErrorMsg(requestCode, resultCode, data)
            }
        }

    }

    /**
     * Meant for the subclass's onRequestPermissionsResult. An empty grantResults means the dialog
     * was cancelled, and nothing more happens. Otherwise only the first result is read, since
     * requestRuntimePermissions asks for a single permission. A grant resumes Fit sign-in for the
     * same action, and a denial goes to onRequestPermissionsDenied.
     */
    protected fun onRequestPermissionsResultContinue(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) {

        when (grantResults.size) {
            0 -> Log.i("request override", "User interaction was cancelled. $permissions")
            else -> if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fitSignIn(FitActionRequestCode.values()[requestCode])
            } else {
                context?.let {
                    (this as StepDistanceSDKInterface).onRequestPermissionsDenied(
                        it
                    )
                }
            }
        }
    }


    /**
     * Uses the context stored by updateStepAndDistance.
     */
    private fun toast(message: CharSequence) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows HTTP error codes, network failures and History read errors raised by the sync chain.
     */
    fun uiShowError(message: String) {
        toast(message)
    }


    /**
     * Entry point of a sync. It stores the context every later Fit call uses, which must be an
     * Activity because several calls cast it. It then hands control to the subclass through
     * onCheckPermissionApprove.
     */
    protected fun updateStepAndDistance(context: Context) {
        this.context = context
        context.let {
            (this as StepDistanceSDKInterface).onCheckPermissionApprove(
                it
            )
        }
    }

    /**
     * The subclass's reply to onCheckPermissionApprove; it always runs the SUBSCRIBE action, which
     * subscribes and starts the sync.
     */
    protected fun checkPermissionApprovedContinue(isApproved: Boolean) {
        checkPermissionsAndRun(isApproved, FitActionRequestCode.SUBSCRIBE)
    }

    /**
     *  If the runtime permission is approved, signs in to Fit and runs the requested action;
     *  otherwise requests the runtime permission.
     */
    private fun checkPermissionsAndRun(isApproved: Boolean, fitActionRequestCode: FitActionRequestCode) {
        if (isApproved) {
            fitSignIn(fitActionRequestCode)
        } else {
            requestRuntimePermissions(fitActionRequestCode)
        }
    }

    /**
     * Runs the action at once if the Fit OAuth scopes are granted. Otherwise it opens the Google
     * consent flow, whose result returns through onResultContinue with the action's ordinal as the
     * request code.
     */
    private fun fitSignIn(requestCode: FitActionRequestCode) {
        if (oAuthPermissionsApproved()) {
            performActionForRequestCode(requestCode)
        } else {
            GoogleSignIn.requestPermissions(
                context as Activity,requestCode.ordinal,getGoogleAccount(), StepConstantValue().fitnessOption
            )

        }
    }

    private fun oAuthPermissionsApproved(): Boolean {
        return GoogleSignIn.hasPermissions(getGoogleAccount(), StepConstantValue().fitnessOption)
    }

    /**
     * Gets a Google account for use in creating the Fitness client.
     */
    private fun getGoogleAccount() = GoogleSignIn.getAccountForExtension(context as Activity, StepConstantValue().fitnessOption)

    /**
     * Runs the action that belongs to the given request code.
     */
    private fun performActionForRequestCode(requestCode: FitActionRequestCode) {
        // SUBSCRIBE fires the subscription and the listing without waiting for either, then starts
        // the sync straight away.
        when (requestCode) {
            FitActionRequestCode.SUBSCRIBE -> {
                subscribe()
                dumpSubscriptionsList()
                checkLastUpdateFitnessData()
            }
            FitActionRequestCode.CANCEL_SUBSCRIPTION -> {

                cancelSubscription()

            }
            FitActionRequestCode.DUMP_SUBSCRIPTIONS -> {
                dumpSubscriptionsList()
            }
        }
    }

    /**
     * Asks for ACTIVITY_RECOGNITION with the action's ordinal as the request code, so
     * onRequestPermissionsResultContinue can resume the same action.
     */
    private fun requestRuntimePermissions(requestCode: FitActionRequestCode) {

        val shouldProvideRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(
                context as Activity,
                Manifest.permission.ACTIVITY_RECOGNITION
            )

        // When a rationale should be shown, the implementing activity is told that the
        // permission was denied.
        if (shouldProvideRationale) {
            context?.let {
                (this as StepDistanceSDKInterface).onRequestRuntimePermissionsDenied(
                    it, requestCode.ordinal
                )
            }
        } else {

            // Request permission.
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                requestCode.ordinal
            )
        }
    }

    private fun oAuthErrorMsg(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("oAuthErrorMsg", """
            There was an error signing into Fit. Check the troubleshooting section of the README
            for potential issues.
            Request code was: $requestCode
            Result code was: $resultCode
            data: was: $data
        """.trimIndent()
        )

    }

    /**
     * Subscribes to [DataType.TYPE_CALORIES_EXPENDED] through the Recording API.
     */
    @SuppressLint("MissingPermission")
    private fun subscribe() {
        // Without a context the recording client is null, and nothing is subscribed or logged.
        val googleSignInAccount : GoogleSignInAccount = getGoogleAccount()
        val fitnessRecordingClient = context?.let { Fitness.getRecordingClient(it, googleSignInAccount) }
        fitnessRecordingClient?.subscribe(DataType.TYPE_CALORIES_EXPENDED)
            ?.addOnSuccessListener {
                Log.i("subscribe success", "Successfully subscribed!")
            }
            ?.addOnFailureListener {
                Log.e("subscribe failure", "There was a problem subscribing.")
            }
    }

    /**
     * Fetches the calories expended subscriptions and logs when there are none.
     */
    @SuppressLint("MissingPermission")
    private fun dumpSubscriptionsList() {
        val googleSignInAccount : GoogleSignInAccount = getGoogleAccount()
        val fitnessRecordingClient = context?.let { Fitness.getRecordingClient(it, googleSignInAccount) }

        // Only an empty list is logged; existing subscriptions are not reported.
        fitnessRecordingClient?.listSubscriptions(DataType.TYPE_CALORIES_EXPENDED)
            ?.addOnSuccessListener { subscriptions ->
                if(subscriptions.isEmpty()){
                    Log.i("subscriptions isEmpty", "No active subscriptions")
                }
            }
    }

    /**
     * Cancels the calories expended subscription.
     */
    @SuppressLint("MissingPermission")
    private fun cancelSubscription() {
        // Invoke the Recording API to unsubscribe from the data type and log the result.
        val dataTypeStr: String = DataType.TYPE_CALORIES_EXPENDED.toString()
        val googleSignInAccount : GoogleSignInAccount = getGoogleAccount()
        val fitnessRecordingClient = context?.let { Fitness.getRecordingClient(it, googleSignInAccount) }
        fitnessRecordingClient?.unsubscribe(DataType.TYPE_CALORIES_EXPENDED)
            ?.addOnSuccessListener {
                Log.i("addOnSuccessListener", "Successfully unsubscribed for data type: $dataTypeStr")
            }
            ?.addOnFailureListener {
                // Subscription not removed
                Log.e("addOnFailureListener", "Failed to unsubscribe for data type: $dataTypeStr")
            }
    }

    /**
     *  Start Work
     */
    private fun checkLastUpdateFitnessData(){

        val newDate = Date()

        // timeStampNow becomes the last update only on the first sync, and update() then moves it
        // to the midnight of each processed day.
        val timeStampNow = convertDateFitnessToTimestamp(convertFormat(newDate))
        // A sync starts from an empty batch, whatever an earlier one that ended on an error left.
        fitnessListData.clear()
        index = 0
        // The first sync covers today and the two previous days; otherwise a catch-up sync runs
        // from the stored last update.
        if(getIsFirstUpdate()){

            setLastUpdate = timeStampNow
            isToday = true
            countDate = 0
            update()

        }else{

            getActivityData()

        }

    }

    /**
     * Builds one day per call and is called again after each successful POST. The order is today,
     * then yesterday (countDate 1), then two days back (countDate 2). At countDate 3 the first
     * sync ends only if getIsRunBackground is false: it marks itself done, calls onSuccess and
     * schedules the worker. Otherwise the chain stops with no callback.
     */
    private fun update(){

        if(isToday){

            isToday = false
            checkToday = true
            countDate += 1
            val timeNow = Date()
            val timeStampNow = convertDateFitnessToTimestamp(convertFormat(timeNow))
            val c = Calendar.getInstance()
            c.time = timeNow
            val year = c[Calendar.YEAR]
            val month = c[Calendar.MONTH]
            val day = c[Calendar.DAY_OF_MONTH]
            val newDate = Calendar.getInstance()
            newDate.set(year, month, day, 0, 0, 0)
            val timestamp = newDate.time

            setLastUpdate = convertDateFitnessToTimestamp(convertFormat(timestamp))

            // Hours since today's midnight, truncated. Example: at 14:30, 52200 s gives 14; with
            // checkToday set, updateFitnessData then builds 15 entries, for hours 0 to 14.
            val stamp = (timeStampNow - convertDateFitnessToTimestamp(convertFormat(timestamp))) / 1000
            val hours = (stamp / 60) / 60

            // The insert runs first, and continueWith fires when it completes, on success or
            // failure, so the reads follow it. A null task, meaning no context or no data set,
            // stops the chain here.
            val resultInsert: Task<Void>? = insertData()
            resultInsert?.continueWith { task ->
                updateFitnessData(hours.toInt(),convertDateFitnessToTimestamp(convertFormat(timestamp)),countDate,false)
            }

        }else{

            if(countDate != 3){
                checkToday = false

                val c = Calendar.getInstance()
                // Adding to DAY_OF_WEEK moves by whole days like DAY_OF_MONTH, so once the time is
                // zeroed below this is midnight countDate days before today.
                c.add(Calendar.DAY_OF_WEEK, -countDate)
                val year = c[Calendar.YEAR]
                val month = c[Calendar.MONTH]
                val day = c[Calendar.DAY_OF_MONTH]
                countDate += 1

                c.set(year, month, day, 0, 0, 0)

                val timestamp = c.time

                setLastUpdate = convertDateFitnessToTimestamp(convertFormat(timestamp))
                // Past days are read as 24 full hours, with checkToday false so no extra hour is
                // added.
                val resultInsert: Task<Void>? =  insertData()
                resultInsert?.continueWith { task ->
                    updateFitnessData(24,convertDateFitnessToTimestamp(convertFormat(timestamp)),countDate,false)
                }

            }else{
                if(getIsRunBackground() == false){
                    setIsFirstUpdate = false
                    context?.let {
                        (this as StepDistanceSDKInterface).onSuccess(
                            it
                        )
                    }
                    runBackgroundPassData()
                }
            }
        }
    }


    /**
     * Inserts the data set built by [insertFitnessData] through the History API.
     */
    @SuppressLint("MissingPermission")
    private fun insertData(): Task<Void>? {
        // Returns the History insert task so callers can chain the day's reads on it; it is null
        // when there is no context or no data set.
        val dataSet: DataSet? = insertFitnessData()
        val context = context

        val task: Task<Void>? = if (context != null && dataSet != null) {
            Fitness.getHistoryClient(context, getGoogleAccount()).insertData(dataSet)
                .addOnSuccessListener {
                    Log.i("addOnSuccessListener", "Data insert was successful!")
                }
                .addOnFailureListener { _ ->
                }
        } else {
            null
        }

        return task
    }

    /*
     * Builds a data set holding a single zero step count point, from the earlier of the last
     * update and now up to now, for a raw step count data source of this application.
     */
    private fun insertFitnessData():DataSet? {

        // The start is the earlier of lastUpdate and now, so a lastUpdate in the future still
        // gives a valid interval; with lastUpdate 0 the interval starts at the epoch.
        val lastUpdateTime = getLastUpdate()

        val now = Date()
        val nowTime = convertDateFitnessToTimestamp(convertFormat(now))

        val startTime = if (nowTime < lastUpdateTime) {
            nowTime
        } else {
            lastUpdateTime
        }

        val context = context
        var dataSet: DataSet? = null

        // The raw source is keyed by this app's package and the stream name, and the point holds 0
        // steps.
        val dataSource: DataSource? = if (context != null) {
            DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setStreamName("TAG - step count")
                .setType(DataSource.TYPE_RAW)
                .build()
        } else {
            null
        }
        // Create a data set
        if(dataSource != null){
            dataSet = DataSet.builder(dataSource)
            .add(
                DataPoint.builder(dataSource)
                    .setField(Field.FIELD_STEPS, 0)
                    .setTimeInterval(
                        startTime, nowTime,
                        TimeUnit.MILLISECONDS
                    )
                    .build()
            )
            .build()
        }

        return dataSet
    }

    /*
     * Adds an entry per hour, starting at the hour of the given time, and reads the history data
     * of each hour. When the last hour is reached the collected entries are sent.
     */
    private fun updateFitnessData(hourNum: Int, startTimestamp: Long, days:Int, isSync: Boolean) {

        // Builds one entry per hour of a day and starts a History read for each. Entries start at
        // the hour of startTimestamp, and each read runs from that day's midnight to hour:59:59,
        // so every response is a running total since midnight. Example: hourNum 14 with checkToday
        // gives countHour 15 and entries ending 00:59:59 through 14:59:59. Every caller passes
        // false for isSync; with true nothing is built.
        countHour = hourNum
        val cal = Calendar.getInstance()
        val calEnd = Calendar.getInstance()

        var dayDate = timeStampToDate(startTimestamp)

        if (dayDate != null) {
            calEnd.time = dayDate
        }

        var hour = calEnd[Calendar.HOUR_OF_DAY]
        if(checkToday){
            countHour += 1
        }
        val hoursNum = countHour

        if(!isSync){
            if(hoursNum > 0){

                var counts = 0
                var countDay = days

                // counts runs from 0 to hoursNum inclusive: the first hoursNum passes add entries,
                // and the last pass only tries to post.
                while(counts <= hoursNum){
                    // Past midnight the next hours belong to the following day
                    if(hour == 24){
                        countDay -= 1
                        // countDay is the day offset from today: above 0 it steps back that many
                        // days, otherwise it is today.
                        if(countDay > 0){
                            val c = Calendar.getInstance()
                            c.add(Calendar.DAY_OF_WEEK, -countDay)
                            dayDate = c.time

                        }else{
                            dayDate = Date()
                        }
                        hour = 0
                    }

                    val date: Date? = dayDate
                    if (date != null) {
                        calEnd.time = date
                    }

                    val year = calEnd[Calendar.YEAR]
                    val month = calEnd[Calendar.MONTH]
                    val day = calEnd[Calendar.DAY_OF_MONTH]

                    cal.set(year, month, day, 0, 0, 0)
                    var rangeDate = cal.time
                    dateFitnessStart = convertDateFitnessToTimestamp(convertFormat(rangeDate))

                    // 59:59 of the current hour becomes the read's end time below.
                    cal.set(year, month, day, hour, 59, 59)

                    if(counts == hoursNum){
                        cal.set(year, month, day, hour, 0, 0)
                        // This synchronous call posts only if the first entry already has
                        // calories; otherwise sendFitnessData posts once countHour responses are
                        // in.
                        updateFitnessData()
                    }else{

                        hour += 1
                        rangeDate = cal.time
                        dateFitnessEnd = convertDateFitnessToTimestamp(convertFormat(rangeDate))
                        val now = timeStampToDate(Calendar.getInstance().timeInMillis)
                        val currentDate = now?.let { dayFitness(it) }
                        val to = timeStampToDate(dateFitnessEnd)
                        val toX = to?.let { dayFitness(it) }
                        val from = timeStampToDate(dateFitnessStart)
                        val fromX = from?.let { dayFitness(it) }
                        val entry = FitnessDataDTO(null, null, currentDate, fromX, toX, 0)
                        fitnessListData.add(entry)

                        // queryFitnessData copies dateFitnessStart and dateFitnessEnd now, before
                        // the next pass overwrites them.
                        readHistoryData()

                    }

                    if(counts == hoursNum){
                        break
                    }

                    counts += 1
                }
            }
        }

    }

    /*
     * Fills hours without steps with the previous hour's steps, builds the list to send and posts
     * it to the service; on success the next day is processed.
     */
    private fun updateFitnessData() {

        val customerRefKey =
            getCustomerRefKey()

        val calNow = Calendar.getInstance()

        // A null calories value on the first entry means its response has not arrived, and nothing
        // is posted. The list must not be empty here, since first() throws on an empty list.
        if( fitnessListData.first().calories != null){

            var position = 0

            // An hour with 0 steps takes the previous hour's count, in order, so a run of zeros
            // carries the last value forward. Example: 120, 0, 0, 300 becomes 120, 120, 120, 300.
            // The first entry is never changed, and null steps are left alone.
            for( item: FitnessDataDTO in fitnessListData){
                if(item.step == 0L){
                    if(position != 0){
                        val item = fitnessListData[position]
                        val previousItem = fitnessListData[position-1]
                        item.step = previousItem.step
                    }
                }
                position++
            }

            // Fresh DTOs keep each hour's date, from and to in hour order while fitnessListData is
            // sorted below.
            val fitnessDataList: MutableList<FitnessDataDTO> = mutableListOf()

            fitnessListData.forEach {
                val now = timeStampToDate(calNow.timeInMillis)
                val currentDate = now?.let { dayFitness(it) }
                val toCurrentDate = it.to
                val fromCurrentDate = it.from
                val fitnessData = FitnessDataDTO(null, null, currentDate, fromCurrentDate, toCurrentDate)
                fitnessDataList.add(fitnessData)


            }

            // sortBy is stable and puts nulls first, so after the three passes the rows are
            // ordered by steps, with ties ordered by distance and then by calories. Each row keeps
            // its own distance and calories.
            if(fitnessListData.size > 1){
                fitnessListData.sortBy { it.calories }
            }
            if(fitnessListData.size > 1){
                fitnessListData.sortBy { it.distance }
            }
            if(fitnessListData.size > 1){
                fitnessListData.sortBy { it.step }
            }

            // Pairs the sorted rows with the hours in order, so the smallest totals go to the
            // earliest hours. Example: running totals 50, 40, 80 are sent as 40, 50, 80.
            position = 0
            fitnessListData.forEach { sorted ->

                val item = fitnessDataList[position]
                item.companyId = getCompanyId()
                item.customerRefKey = customerRefKey
                item.osType = "android"
                item.step = sorted.step
                item.calories = sorted.calories
                item.distance = sorted.distance

                position++

            }

            // Cleared before the next day starts; printData also clears them before each read.
            steps = 0
            calories = 0f
            distance = 0f

            val listDto = FitnessDataListDTO(fitnessDataList)

            // The list is posted to the path from getPath, and the callback decides whether the
            // chain goes on.
            stepDistanceService.updateFitnessData(listDto, getPath()).enqueue(object :
                Callback<FitnessDataDAO> {
                override fun onResponse(call: Call<FitnessDataDAO>, response: Response<FitnessDataDAO>) {

                    // Only HTTP 200 moves on to the next day. Any other code, or a failure, ends
                    // the chain with the error shown, without a retry.
                    when(response.code()){
                        200 -> {
                            // During the first sync the next day comes from update(), otherwise
                            // from updateDiff(); both start from an empty list and index 0.
                            if(getIsFirstUpdate()){
                                fitnessListData.clear()
                                index = 0
                                update()
                            }else{
                                fitnessListData.clear()
                                index = 0
                                updateDiff()
                            }
                        }
                        else -> {
                            uiShowError("${response.code()} ${response.message()}")
                        }
                    }

                }

                override fun onFailure(call: Call<FitnessDataDAO>, t: Throwable) {
                    uiShowError(
                        t.message.toString()
                    )
                }
            })

        }
    }

    /**
     * Builds one day of a catch-up sync per call, walking from today back to the day of the last
     * update. countDateDiff 0 is today from midnight to the current hour, and 1 to dayDiff-1 are
     * full past days. At dayDiff it is the last update's day, from that hour to midnight. Once
     * countDateDiff passes dayDiff, onSuccess ends the sync, and no worker is scheduled here.
     */
    fun updateDiff (){

        if(countDateDiff > dayDiff){
            context?.let {
                (this as StepDistanceSDKInterface).onSuccess(
                    it
                )
            }

        }else{
            val c = Calendar.getInstance()
            c.add(Calendar.DAY_OF_WEEK, -countDateDiff)
            val year = c[Calendar.YEAR]
            val month = c[Calendar.MONTH]
            val day = c[Calendar.DAY_OF_MONTH]
            c.set(year, month, day, 0, 0, 0)

            // The hour count matches today's in update(): hours since midnight, plus one through
            // checkToday.
            if(countDateDiff == 0) {
                val timeNow = convertDateFitnessToTimestamp(convertFormat(Date()))
                val stamp = (timeNow - convertDateFitnessToTimestamp(
                    convertFormat(
                        c.time
                    )
                )) / 1000

                val hours = (stamp / 60) / 60
                checkToday = true
                countDateDiff += 1
                val resultInsert: Task<Void>? = insertData()
                resultInsert?.continueWith { task ->
                    updateFitnessData(
                        hours.toInt(),
                        convertDateFitnessToTimestamp(convertFormat(c.time)),
                        countDateDiff,
                        false
                    )
                }
            }else{
                checkToday = false
                if(countDateDiff.toLong() == dayDiff){
                    val lastUpdateTime = getLastUpdate()
                    val lastUpdateDate = timeStampToDate(lastUpdateTime)
                    val calLastUpdate = Calendar.getInstance()
                    if (lastUpdateDate != null) {
                        calLastUpdate.time = lastUpdateDate
                    }
                    val lastYear = calLastUpdate[Calendar.YEAR]
                    val lastMonth = calLastUpdate[Calendar.MONTH]
                    val lastDay = calLastUpdate[Calendar.DAY_OF_MONTH]
                    calLastUpdate.set(lastYear, lastMonth, lastDay, 0,0 ,0)
                    val stamp = (lastUpdateTime - convertDateFitnessToTimestamp(convertFormat(calLastUpdate.time))) / 1000
                    val hours = (stamp / 60) / 60
                    // Hours left in the last update's day. Example: a last update at 09:20 gives 9
                    // hours, so newHour is 15 and entries cover hours 9 to 23, starting at
                    // lastUpdateTime.
                    val newHour = (24 - hours).toInt()
                    var hour = 0
                    // More than 7 days back, 24 entries are built from the last update's hour,
                    // which runs past midnight into the wrap handled in updateFitnessData.
                    if(dayDiff > 7){
                        hour = 24
                    }else{
                        hour = newHour
                    }
                    countDateDiff += 1
                    val resultInsert: Task<Void>? = insertData()
                    resultInsert?.continueWith { task ->
                        updateFitnessData(
                            hour,
                            lastUpdateTime,
                            countDateDiff,
                            false
                        )
                    }
                }else{
                    // A full 24-hour day at the offset taken before the increment.
                    countDateDiff += 1
                    val resultInsert: Task<Void>? = insertData()
                    resultInsert?.continueWith { task ->
                        updateFitnessData(
                            24,
                            convertDateFitnessToTimestamp(convertFormat(c.time)),
                            countDateDiff,
                            false
                        )
                    }
                }
            }
        }

    }

    /**
     * Reads the history data between dateFitnessStart and dateFitnessEnd and passes the
     * response to [printData].
     */
    @SuppressLint("MissingPermission")
    private fun readHistoryData(): Task<DataReadResponse>? {
        // Begin by creating the query.
        val readRequest = queryFitnessData()

        // Invoke the History API to fetch the data with the query.
        val context = context

        val taskWithResponse: Task<DataReadResponse>? = context?.let {
            Fitness.getHistoryClient(it, getGoogleAccount())
                .readData(readRequest)
                .addOnSuccessListener { dataReadResponse ->
                    Log.i("addOnSuccessListener", "read data successful")
                    printData(dataReadResponse)
                }
                .addOnFailureListener { e ->
                    Log.e("addOnFailureListener", "There was a problem reading the data.", e)
                    uiShowError(e.message.toString())
                }
        }

        return taskWithResponse
    }

    /**
     * Returns a [DataReadRequest] aggregating steps, distance, calories and activity between
     * dateFitnessStart and dateFitnessEnd, bucketed by day.
     */
    private fun queryFitnessData(): DataReadRequest {
        val endTime: Long =  dateFitnessEnd
        val startTime: Long = dateFitnessStart
        // The step totals come from the derived estimated_steps stream of Google Play services;
        // distance, calories and activity are aggregated from their default sources.
        val dataSource = DataSource.Builder()
            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .setType(DataSource.TYPE_DERIVED)
            .setStreamName("estimated_steps")
            .setAppPackageName("com.google.android.gms")
            .build()
        val readRequest = DataReadRequest.Builder()
            .aggregate(dataSource, DataType.AGGREGATE_STEP_COUNT_DELTA)
            .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
            .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
            .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
            .bucketByTime(1, TimeUnit.DAYS)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .build()
        return readRequest
    }

    /**
     * Reads the values of every data set in the result, from the buckets when there are any,
     * and stores them for the current hour.
     */
    private fun printData(dataReadResult: DataReadResponse) {
        // Each read covers one day at most and is bucketed by day, so this normally visits one
        // bucket. Each read starts from 0, so a response with no data sends 0, not another read's
        // values.
        steps = 0
        calories = 0f
        distance = 0f
        // Aggregated reads return buckets; the flat dataSets branch covers a response without
        // them.
        if (dataReadResult.buckets.isNotEmpty()) {
            for (bucket in dataReadResult.buckets) {
                bucket.dataSets.forEach { dataSet ->
                    dumpDataSet(dataSet)
                }
            }
        } else if (dataReadResult.dataSets.isNotEmpty()) {
            dataReadResult.dataSets.forEach { dataSet ->
                dumpDataSet(dataSet)
            }
        }

        // The totals are passed on even when all are 0, so every read fills one entry and advances
        // index.
        sendFitnessData(steps.toLong(),distance.toDouble(),calories.toDouble())
    }

    /**
     * Takes the steps, calories and distance of the data set, ignoring values entered by the user.
     */
    private fun dumpDataSet(dataSet: DataSet) {

        // Values from the user_input stream count as 0, as do non-positive ones. A field missing
        // from the response stays at the 0 that printData set.
        for (dp in dataSet.dataPoints) {

            for (field in dp.dataType.fields) {

                // Each matching point replaces, rather than adds to, the stored value, so with
                // several points the last one wins.
                if (field.name == "steps") {

                    if ("user_input" == dp.originalDataSource.streamName) {
                        steps = 0
                    }else if (dp.getValue(field).asInt() > 0) {
                        steps = dp.getValue(field).asInt()

                        // checkTimeRange writes this count onto the matching hourly entry now;
                        // sendFitnessData later sets the entry at index to the response's total.
                        checkTimeRange(steps,dp.getEndTime(TimeUnit.MILLISECONDS))

                    } else {
                        steps = 0
                    }
                }

                if (field.name == "calories") {
                    calories = if ("user_input" == dp.originalDataSource.streamName) {
                        0f
                    }else if(dp.getValue(field).asFloat() > 0f){
                        dp.getValue(field).asFloat()
                    }else{
                        0f
                    }
                }

                if (field.name == "distance") {
                    distance = if ("user_input" == dp.originalDataSource.streamName) {
                        0f
                    }else if(dp.getValue(field).asFloat() > 0f){
                        dp.getValue(field).asFloat()
                    }else{
                        0f
                    }
                }

            }
        }
    }


    /*
     * Puts the step count on the hourly entries whose time range holds the step end time.
     */
    private fun checkTimeRange(stepsInput: Int, dateStepEnd:Long){

        // Walks the hourly entries, each in range from the start of its own hour to its end time.
        // The first entry in range that has no steps takes the count. If an entry in range
        // already has steps, the next entry takes it instead.
        val stepsInput = stepsInput.toLong()
        var entryIndex = 0
        var isSelected = false
        fitnessListData.forEach {

            val to =
                it.to

            if (to != null) {

                // convertToTimestamp parses the entry's end string, and the hour start is built
                // from the same time with minutes and seconds zeroed.
                val timestamp = convertToTimestamp(to)

                val targetDate = timeStampToDate(timestamp)

                val targetCal = Calendar.getInstance()
                if (targetDate != null) {
                    targetCal.time = targetDate
                }

                val hourDate = timeStampToDate(timestamp)
                val hourCal = Calendar.getInstance()
                if (hourDate != null) {
                    hourCal.time = hourDate
                }

                val hourYear = hourCal[Calendar.YEAR]
                val hourMonth = hourCal[Calendar.MONTH]
                val hourDay = hourCal[Calendar.DAY_OF_MONTH]

                val stepDate = timeStampToDate(dateStepEnd)

                val toDate = targetCal.time

                targetCal.set(hourYear, hourMonth, hourDay, hourCal[Calendar.HOUR_OF_DAY], 0, 0)

                val fromDate = targetCal.time

                if(isSelected){
                    fitnessListData[entryIndex].step = stepsInput
                    return
                }

                // A null step end time counts as in range, as isWithinRange decides.
                if (isWithinRange(stepDate, fromDate, toDate)) {
                    if(it.step == 0L){
                        fitnessListData[entryIndex].step = stepsInput

                    }else{
                        isSelected = true
                    }
                }
            }
            entryIndex += 1
        }
    }

    /**
     * Inclusive at both ends; a null test date counts as inside.
     */
    private fun isWithinRange(testDate: Date?, startDate: Date, endDate: Date): Boolean {
        return if (testDate == null) {
            true
        } else !testDate.before(startDate) && !testDate.after(endDate)
    }

    /**
     * Fills the entry at index with this response's values and, once the count reaches countHour,
     * posts the day. Example: with countHour 15, the fifteenth response triggers
     * updateFitnessData().
     */
    private fun sendFitnessData(step: Long?, distance: Double?, calories: Double?) {

        val customerRefKey = getCustomerRefKey()

        // Distance is converted from meters to kilometers
        val distanceCalculated = distance?.div(1000)

        val item = fitnessListData[index]

        item.companyId = getCompanyId()
        item.customerRefKey = customerRefKey
        item.osType = "android"
        item.step = step
        item.distance = distanceCalculated
        item.calories = calories


        index += 1
        if(countHour == index){
            updateFitnessData()
        }
    }

    /**
     * Starts a catch-up sync from the stored last update. Within the same day it builds the
     * remaining hours directly; otherwise it hands over to updateDiff, starting from today.
     */
    private fun getActivityData (){
        val dateTo = timeStampToDate(getLastUpdate())

        var lastUpdateText: String? = null
        if (dateTo != null) {
            lastUpdateText = convertFormat(dateTo)
        }

        val timestampLastUpdate: Long = if (lastUpdateText != null) {
            convertDateFitnessToTimestamp(lastUpdateText)
        }else{
            0
        }

        val newDate = Date()
        // Counted from the start of lastUpdate's hour. Example: lastUpdate at 08:50 and now at
        // 11:45 gives 13500 s, 3 hours and 0 days.
        val stamp = (convertDateFitnessToTimestamp(convertFormat(newDate)) - hourStart(timestampLastUpdate)) / 1000

        val hours = (stamp / 60) / 60
        val days = hours / 24

        // 0 means the last update is on the current day, or that setPreviousDay is null or 0.
        dayDiff = getPreviousDay().toLong()
        if(dayDiff == 0L){

            // Example from above: 3 hours plus the checkToday hour give 4 entries starting at
            // 08:00, for hours 8 to 11. countDateDiff 1 then exceeds dayDiff 0, so the next
            // updateDiff call ends with onSuccess.
            if(hours.toInt() > 0){
                setLastUpdate = timestampLastUpdate
            }
            countDateDiff = 1
            checkToday = true
            val resultInsert: Task<Void>? = insertData()
            // days is the whole-day count of the elapsed hours, 0 in the same-day case, and
            // matters only if the hours wrap past midnight.
            resultInsert?.continueWith { task ->
                updateFitnessData(
                    hours.toInt(),
                    getLastUpdate(),
                    days.toInt(),
                    false
                )
            }
        }else{
            // countDateDiff 0 makes updateDiff start with today.
            countDateDiff = 0
            setLastUpdate = timestampLastUpdate
            updateDiff()
        }

    }

    /**
     * Both strings must match yyyy-MM-dd HH:mm:ss or parsing throws DateTimeParseException; the
     * result counts whole days and is negative when start is after end.
     */
    fun daysBetweenDates(start: String, end: String): Long {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val startDate = LocalDateTime.parse(start, formatter)
        val endDate = LocalDateTime.parse(end, formatter)
        return ChronoUnit.DAYS.between(startDate, endDate)
    }

    /**
     * Queues StepFitnessWorker every 30 minutes on a connected network, with the settings and the
     * last update as input data, then records that background work runs. The request is enqueued
     * without a unique name, so each call adds another periodic request.
     */
    private fun runBackgroundPassData(){

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // These keys are the worker's input data, so renaming one here changes what the worker
        // receives.
        val data = Data.Builder()
            .putLong("lastUpdate", getLastUpdate())
            .putString("userId", getCustomerRefKey())
            .putString("endPoint", getEndPoint())
            .putString("path", getPath())
            .putString("apiKey", getApiKey())
            .putInt("companyId", getCompanyId())
            .build()

        val backgroundWork =
            PeriodicWorkRequest.Builder(StepFitnessWorker::class.java, 30, TimeUnit.MINUTES)
                .setInputData(data)
                .setConstraints(constraints)
                .build()
        WorkManager
            .getInstance()
            .enqueue(backgroundWork)

        // Marks the worker as scheduled, so a later end of the first sync in update() neither
        // queues it again nor calls onSuccess.
        setIsRunBackground = true

        WorkManager.getInstance().getWorkInfoByIdLiveData(backgroundWork.id)
            .observe(this) {
            }

    }

    /**
     * A new instance is created at each use, so the lazy property only caches within one call;
     * every scope asked for is read-only.
     */
    private class StepConstantValue {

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

        val fitnessOption: FitnessOptions
            get() = fitnessOptions
    }

    /**
     * Ordinals double as request codes: SUBSCRIBE 0, CANCEL_SUBSCRIPTION 1, DUMP_SUBSCRIPTIONS 2.
     * onResultContinue and onRequestPermissionsResultContinue index values() with them, so
     * reordering the constants changes which action a returning result runs.
     */
    private enum class FitActionRequestCode {
        SUBSCRIBE,
        CANCEL_SUBSCRIPTION,
        DUMP_SUBSCRIPTIONS
    }

}
