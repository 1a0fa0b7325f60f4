package g6

/** A value that names its own type descriptor. */
interface k_2 {
    val type: f_2
}
