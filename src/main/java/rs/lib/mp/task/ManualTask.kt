package rs.lib.mp.task

/** A task that finishes only when [done] is called. */
class ManualTask : Task()
