package com.meldenor.pc

// Version reported by the self-test.
object BuildInfo {
    /**
     * VERSION_CODE and VERSION_NAME are kept in step, as 1004 and 1.0.4.
     */
    const val VERSION_CODE = 1004
    const val VERSION_NAME = "1.0.4"
}
