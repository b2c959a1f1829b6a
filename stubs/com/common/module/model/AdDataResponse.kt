/*
 * Stand-in for the ad-data model of the maker's shared com.common.module library, which no
 * registry serves: only the fields the app reads.
 */
package com.common.module.model

/**
 * Body of GET /app/getAds; changeStatus carries the promoted app that DemoActivity shows.
 */
class AdDataResponse(val changeStatus: ChangeStatus?) {
    class ChangeStatus(
        val appLogo: String?,
        val description: String?,
        val buttonText: String?,
        val playStoreUrl: String?
    )
}
