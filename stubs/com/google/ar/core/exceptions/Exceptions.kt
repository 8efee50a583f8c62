// Stand-in for ARCore's exceptions (com.google.ar.core.exceptions): the ones the app catches.
package com.google.ar.core.exceptions

class CameraNotAvailableException : Exception("Camera not available")
class UnavailableApkTooOldException : Exception("ARCore is too old")
class UnavailableSdkTooOldException : Exception("This app's ARCore SDK is too old")
class UnavailableDeviceNotCompatibleException : Exception("This device does not support AR")
class UnavailableUserDeclinedInstallationException : Exception("ARCore installation declined")
