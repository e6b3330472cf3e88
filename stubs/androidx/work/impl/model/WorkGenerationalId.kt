// Stand-in for WorkManager's WorkGenerationalId.
package androidx.work.impl.model

/** One run of a work spec. */
data class WorkGenerationalId(val workSpecId: String, val generation: Int)
