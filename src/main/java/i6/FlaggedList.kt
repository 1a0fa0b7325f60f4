/*
 * Holds a boolean flag and a mutable list, with value equality over both and one shared type
 * descriptor from the companion object.
 */
package i6

import g6.TypeDescriptor
import g6.Typed

class FlaggedList : Typed {

    private var flagged: Boolean = false

    private val items: MutableList<Any> = ArrayList()

    /**
     * Hands out the live list, so changes made by callers show up in equals and hashCode.
     */
    fun items(): MutableList<Any> = items

    fun isFlagged(): Boolean = flagged

    fun setFlagged(value: Boolean) {
        flagged = value
    }

    companion object {

        @JvmField
        val TYPE = TypeDescriptor(FlaggedList::class)
    }

    override val type: TypeDescriptor
        get() = TYPE

    override fun equals(other: Any?): Boolean {

        when {

            this === other -> return true

            javaClass != other?.javaClass -> return false

        }

        other as FlaggedList

        if (flagged != other.flagged) return false

        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        var result = flagged.hashCode()
        result = 31 * result + items.hashCode()
        return result
    }
}
