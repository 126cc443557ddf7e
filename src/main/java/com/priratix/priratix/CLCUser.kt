package com.priratix.priratix

import java.io.Serializable

/**
 * One member of a directory, read from the CSV assets. Serializable, as DetailActivity receives it
 * in an Intent extra.
 */
class CLCUser : Serializable {
    var country: String? = null
    var region: String? = null
    var compayName: String? = null
    var services: String? = null
    var website: String? = null
    var avatar: String? = null
    var contactPerson: String? = null
    var contactEmail: String? = null
    var contactTel: String? = null
    var contactMobile: String? = null
    var contactPerson2: String? = null
    var contactEmail2: String? = null
    var contactTel2: String? = null
    var contactMobile2: String? = null
    /**
     * Set on the first member of each run of one country, whose row then shows the section header.
     */
    var showHeader: Boolean = false
}
