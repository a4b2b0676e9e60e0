/*
 * A device counts as a test device when forceTestMode is set, or when its uppercased hash is
 * listed in testDeviceIds.
 */
package com.telvoro.sdk.core

object TestDevices {
    fun deviceHash(androidId: String): String = Hashing.md5HexUpper(androidId)
    fun isTestDevice(config: RequestConfig, deviceHash: String?): Boolean =
        config.forceTestMode || (deviceHash != null) && config.testDeviceIds.contains(deviceHash.uppercase())
}
