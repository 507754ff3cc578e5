/*
 * An IOException whose failure also carries an integer status beside its message.
 */
package uz.englishguard

import java.io.IOException

class CloudApiException(
    val status: Int,
    message: String
) : IOException(message)
