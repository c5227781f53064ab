/*
 * Subclasses supply the first state and handle events, while the screen reads state and effect.
 */
package com.selbevel.presentation.base

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/** Holds a screen's state S, takes its events E and hands out one-time effects F. */
abstract class BaseViewModel<S, E, F> {
    abstract fun createInitialState(): S

    abstract fun onEvent(event: E)

    /**
     * Built during base-class construction, before subclass properties are set, so
     * createInitialState must not read them.
     */
    protected val mutableState = MutableStateFlow(createInitialState())
    val state: StateFlow<S> = mutableState

    /**
     * Unbounded, so trySend never drops an effect for lack of room, and each effect reaches one
     * collector only.
     */
    private val effects = Channel<F>(Channel.UNLIMITED)
    val effect: Flow<F> = effects.receiveAsFlow()

    protected fun emitEffect(effect: F) {
        effects.trySend(effect)
    }
}
