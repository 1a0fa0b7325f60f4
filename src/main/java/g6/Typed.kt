package g6

/** A value that names its own type descriptor. */
interface Typed {
    val type: TypeDescriptor
}
