/*
 * Shows the onboarding page number and hint from OnboardingViewModel and turns back, skip and next
 * taps into events. It closes itself once the view model emits Completed. Both collectors run in a
 * main-thread scope that onDestroy cancels.
 */
package com.selbevel.presentation.onboarding

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.selbevel.R
import com.selbevel.domain.db.AppPreferences
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class OnboardingActivity : Activity() {
    /**
     * MainScope dispatches on the main thread, so the collectors may touch views, and updates land
     * only when the looper runs.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        val viewModel = OnboardingViewModel(AppPreferences(this))
        val page = requireViewById<TextView>(R.id.page)
        val hint = requireViewById<View>(R.id.hint)
        requireViewById<View>(R.id.back).setOnClickListener { viewModel.onEvent(OnboardingEvent.Previous) }
        requireViewById<View>(R.id.skip).setOnClickListener { viewModel.onEvent(OnboardingEvent.Skip) }
        requireViewById<View>(R.id.next).setOnClickListener { viewModel.onEvent(OnboardingEvent.Next) }
        scope.launch {
            viewModel.state.collect {
                // page is zero-based, so page 0 shows as 1, giving "Page 1 of 5".
                page.text = getString(R.string.page, it.page + 1)
                hint.visibility = if (it.showSelbeVelHint) View.VISIBLE else View.GONE
            }
        }
        // Only Completed ends the screen, and each effect is delivered once, so finish runs once
        // per emitted Completed.
        scope.launch { viewModel.effect.collect { if (it == OnboardingEffect.Completed) finish() } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
