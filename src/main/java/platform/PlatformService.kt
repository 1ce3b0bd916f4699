package platform

/** The platform's services the app uses. */
class PlatformService
