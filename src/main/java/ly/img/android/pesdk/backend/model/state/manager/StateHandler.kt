/*
 * Creates one instance per state class through its no-argument constructor and returns that same
 * instance on later lookups; lookups are synchronized. stateHandlerResolve puts off the lookup
 * until the property is first read.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.backend.layer.base.GlLayer
import kotlin.reflect.KClass

class StateHandler {
    private val states = HashMap<KClass<*>, Any>()

    @Synchronized
    operator fun <T : Any> get(type: KClass<T>): T = type.java.cast(states.getOrPut(type) { type.java.getDeclaredConstructor().newInstance() })
}

inline fun <reified T : Any> GlLayer.stateHandlerResolve() = lazy { stateHandler[T::class] }
