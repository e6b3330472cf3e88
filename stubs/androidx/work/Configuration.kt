// Stand-in for WorkManager's Configuration.
package androidx.work

/** WorkManager's settings. */
class Configuration
