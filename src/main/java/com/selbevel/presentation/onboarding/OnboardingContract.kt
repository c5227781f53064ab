/*
 * Defines what the onboarding screen shows, the taps and reset it accepts, and the single effect
 * that ends it.
 */
package com.selbevel.presentation.onboarding

data class OnboardingState(val page: Int = 0, val showSelbeVelHint: Boolean = false)

sealed class OnboardingEvent {
    object Reset : OnboardingEvent()
    object Next : OnboardingEvent()
    object Previous : OnboardingEvent()
    object Skip : OnboardingEvent()
}

sealed class OnboardingEffect {
    object Completed : OnboardingEffect()
}
