/*
 * An IllegalArgumentException that the tests expect registerDevice to throw for a blank id.
 */
package cx.d1.pushsdk.exceptions

class D1PushSdkInvalidDeviceIdException : IllegalArgumentException("The device id must not be blank.")
