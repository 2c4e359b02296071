/*
 * Stores upload settings for the host app and starts step and distance updating through the base
 * class StepDistanceSDK. setData fills the private fields, and the interface overrides return what
 * it stored. Permission and activity results are passed on unchanged to the base class. Its
 * callbacks come back through a Context, which each override casts to StepDistanceInterface. One
 * shared object is kept in the companion.
 */
package com.elrivel.distancesdk.main

import android.content.Context
import android.content.Intent

open class StepDistance : StepDistanceSDK(), StepDistanceSDK.StepDistanceSDKInterface {
    private var context: Context? = null
    private var endPoint: String? = null
    private var path: String? = null
    private var apiKey: String? = null
    private var companyId: Int? = null
    private var userId: String? = null
    private var previousDay: Int? = null
    private var lastUpdate: Long? = null
    private var isFirstUpdate: Boolean? = null
    private var isRunBackground: Boolean? = null

    /**
     * Any Context handed to the four callback overrides below must implement this, since each one
     * casts to it.
     */
    interface StepDistanceInterface {
        fun onSuccess()
        fun onRequestPermissionsDenied()
        fun onRequestRuntimePermissionsDenied(ordinal: Int)
        fun onCheckPermissionApprove()
    }

    /**
     * set data into SDK and start updating step and distance
     */
    fun setData(
        context: Context,
        endPoint: String,
        path: String,
        apiKey: String,
        companyId: Int,
        userId: String,
        previousDay: Int,
        lastUpdate: String,
        isFirstUpdate: Boolean,
        isRunBackground: Boolean
    ) {
        this.context = context
        this.endPoint = endPoint
        this.path = path
        this.apiKey = apiKey
        this.companyId = companyId
        this.userId = userId
        this.previousDay = previousDay
        // lastUpdate comes in as a date string and is kept as the Long returned by
        // convertDateFitnessToTimestamp. It is written through the overriding property, whose
        // setter stores it in the private field.
        setLastUpdate = convertDateFitnessToTimestamp(lastUpdate)
        setIsFirstUpdate = isFirstUpdate
        setIsRunBackground = isRunBackground
        // Called after every assignment above, so all overrides already return the new values when
        // updating starts.
        super.updateStepAndDistance(context)
    }

    /**
     * Passes permission results unchanged to the base class; the two methods below do the same for
     * activity results and approval.
     */
    fun onRequestPermissionsContinue(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResultContinue(requestCode, permissions, grantResults)
    }

    fun onActivityResultContinue(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onResultContinue(requestCode, resultCode, data)
    }

    fun onPermissionApprovedContinue(isApproved: Boolean) {
        super.checkPermissionApprovedContinue(isApproved)
    }

    /**
     * return [endPoint]
     */
    override fun setEndPoint(): String? {
        return endPoint
    }

    /**
     * return [path]
     */
    override fun setPath(): String? {
        return path
    }

    /**
     * return [apiKey]
     */
    override fun setApiKey(): String? {
        return apiKey
    }

    /**
     * return [companyId]
     */
    override fun setCompanyId(): Int? {
        return companyId
    }

    /**
     * return [userId]
     */
    override fun setUserId(): String? {
        return userId
    }

    /**
     * return [previousDay]
     */
    override fun setPreviousDay(): Int? {
        return previousDay
    }

    /**
     * get and set [lastUpdate]
     */
    override var setLastUpdate: Long?
        get() = lastUpdate
        set(value) {
            lastUpdate = value
        }

    /**
     * get and set [isFirstUpdate]
     */
    override var setIsFirstUpdate: Boolean?
        get() = isFirstUpdate
        set(value) {
            isFirstUpdate = value
        }

    /**
     * get and set [isRunBackground]
     */
    override var setIsRunBackground: Boolean?
        get() = isRunBackground
        set(value) {
            isRunBackground = value
        }

    /**
     * The cast throws ClassCastException if the context does not implement StepDistanceInterface;
     * the three callbacks below do the same cast.
     */
    override fun onSuccess(context: Context) {
        (context as StepDistanceInterface).onSuccess()
    }

    override fun onRequestPermissionsDenied(context: Context) {
        (context as StepDistanceInterface).onRequestPermissionsDenied()
    }

    override fun onRequestRuntimePermissionsDenied(context: Context, ordinal: Int) {
        (context as StepDistanceInterface).onRequestRuntimePermissionsDenied(ordinal)
    }

    override fun onCheckPermissionApprove(context: Context) {
        (context as StepDistanceInterface).onCheckPermissionApprove()
    }

    companion object {
        /**
         * Created once when the companion initialises, so instance always returns this same
         * object.
         */
        private val distance = StepDistance()
        /**
         * StepDistanceService uses this as the connect and read timeout, in seconds.
         */
        const val TIME_OUT = 60L
        val instance: StepDistance
            get() {
                synchronized(this) {
                    return distance
                }
            }
    }
}
