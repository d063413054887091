/*
 * Serializable holder for a single nullable last-profile string.
 */
package com.solterix.mobile.settings.models

import java.io.Serializable

class ProfileSettings: Serializable {
    var lastProfile: String? = null

    companion object
}
