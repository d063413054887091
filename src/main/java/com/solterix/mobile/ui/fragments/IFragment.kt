/*
 * Declares a pair of callbacks for activating and deactivating an implementing fragment.
 */
package com.solterix.mobile.ui.fragments

interface IFragment {

    fun onActivate()

    fun onDeactivate()
}
