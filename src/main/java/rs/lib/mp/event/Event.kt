package rs.lib.mp.event

/** Something that happened, named by its type. */
open class Event(val type: String)
