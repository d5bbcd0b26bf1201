/*
 * Declares an application service that switches the telecom phone account between three modes,
 * reports whether the system call screen should be used and can be asked to sync; mode changes may
 * fail with its own exception.
 */
package cz.dorvezo.telecom

import cz.dorvezo.app.Application

interface PhoneAccountService : Application.Service {

    /**
     * The annotation makes Java callers handle PhoneAccountException as checked, since Kotlin
     * itself has no checked exceptions.
     */
    @Throws(PhoneAccountException::class)
    fun changePhoneAccountMode(targetAccountMode: PhoneAccountMode)

    fun shouldUseSystemCallScreen(): Boolean

    fun trySync()

    class PhoneAccountException: Exception {
        constructor(): super()

        constructor(message: String?): super(message)

        constructor(message: String?, cause: Throwable?): super(message, cause)

        constructor(cause: Throwable?): super(cause)

        constructor(
            message: String?,
            cause: Throwable?,
            enableSuppression: Boolean,
            writableStackTrace: Boolean
        ): super(message, cause, enableSuppression, writableStackTrace)

    }

    enum class PhoneAccountMode {
        None, SelfManaged, SystemManaged
    }

}
