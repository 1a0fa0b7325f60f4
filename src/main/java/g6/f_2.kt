package g6

import kotlin.reflect.KClass

/** A type descriptor holding the class it describes. */
class f_2(val kClass: KClass<*>)
