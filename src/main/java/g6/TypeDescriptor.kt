package g6

import kotlin.reflect.KClass

/** A type descriptor holding the class it describes. */
class TypeDescriptor(val kClass: KClass<*>)
