/*
 * Holds a boolean flag and a mutable list, with value equality over both and one shared type
 * descriptor from the companion object.
 */
package i6

import g6.f_2
import g6.k_2

class j_2 : k_2 {

    private var a: Boolean = false

    private val b: MutableList<Any> = ArrayList()

    /**
     * Hands out the live list, so changes made by callers show up in equals and hashCode.
     */
    fun a(): MutableList<Any> = b

    fun b(): Boolean = a

    fun c(value: Boolean) {
        a = value
    }

    companion object {

        @JvmField
        val d = f_2(j_2::class)
    }

    override val type: f_2
        get() = d

    override fun equals(other: Any?): Boolean {

        when {

            this === other -> return true

            javaClass != other?.javaClass -> return false

        }

        other as j_2

        if (a != other.a) return false

        if (b != other.b) return false

        return true
    }

    override fun hashCode(): Int {
        var result = a.hashCode()
        result = 31 * result + b.hashCode()
        return result
    }
}
