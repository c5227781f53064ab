/*
 * Runs a five-page onboarding flow, pages 0 to 4, in which events move the page, Skip jumps to the
 * last page with the hint shown, and Next on the last page stores a seen flag and emits Completed.
 */
package com.selbevel.presentation.onboarding

import com.selbevel.domain.db.AppPreferences
import com.selbevel.presentation.base.BaseViewModel

class OnboardingViewModel(
    private val prefs: AppPreferences
) : BaseViewModel<OnboardingState, OnboardingEvent, OnboardingEffect>() {

    override fun createInitialState() = OnboardingState()

    override fun onEvent(event: OnboardingEvent) {
        when (event) {
            is OnboardingEvent.Reset -> {
                mutableState.value = OnboardingState()
            }
            OnboardingEvent.Next -> {
                val nextPage = state.value.page + 1
                // This keeps the page within 0..4, so Next on page 4 completes instead of moving
                // on. For example, page 3 becomes 4 with the hint on.
                if (nextPage < 5) {
                    mutableState.value = OnboardingState(
                        page = nextPage,
                        showSelbeVelHint = (nextPage == 4)
                    )
                } else {
                    // Mark onboarding as seen
                    val editor = prefs.preferences.edit()
                    editor.putBoolean("is_onboarding_seen", true)
                    editor.apply()

                    emitEffect(OnboardingEffect.Completed)
                }
            }
            OnboardingEvent.Previous -> {
                val prevPage = state.value.page - 1
                // On page 0, prevPage is -1, so the state stays unchanged.
                if (prevPage >= 0) {
                    mutableState.value = OnboardingState(page = prevPage)
                }
            }
            OnboardingEvent.Skip -> {
                // Skip to last page/hint
                mutableState.value = OnboardingState(page = 4, showSelbeVelHint = true)
            }
        }
    }
}
