/*
 * Checks OnboardingViewModel directly through its state, its effect flow and the app's
 * preferences. It then drives OnboardingActivity by clicks, idling the main looper so the
 * collectors apply each update.
 */
package com.selbevel.presentation.onboarding

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.selbevel.R
import com.selbevel.domain.db.AppPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val prefs = AppPreferences(RuntimeEnvironment.getApplication())
    private val viewModel = OnboardingViewModel(prefs)

    /**
     * Next on the last page sets this flag, and it stays false while the pages are walked.
     */
    private fun seen() = prefs.preferences.getBoolean("is_onboarding_seen", false)

    @Test
    fun nextWalksPagesThenCompletes() {
        // Four Nexts from page 0 give pages 1 to 4, and only page 4, the last, shows the hint.
        val pages = (1..4).map { viewModel.onEvent(OnboardingEvent.Next); viewModel.state.value }
        assertEquals((1..4).map { OnboardingState(it, it == 4) }, pages)
        assertFalse(seen())

        // A fifth Next stores the seen flag and emits Completed, which stays buffered, so first()
        // still receives it afterwards.
        viewModel.onEvent(OnboardingEvent.Next)
        assertTrue(seen())
        assertEquals(OnboardingEffect.Completed, runBlocking { withTimeout(1000) { viewModel.effect.first() } })
    }

    @Test
    fun skipPreviousAndReset() {
        // Skip jumps straight to page 4 with the hint, Previous then drops to page 3, and at page
        // 0 Previous stays put.
        viewModel.onEvent(OnboardingEvent.Skip)
        assertEquals(OnboardingState(4, true), viewModel.state.value)
        viewModel.onEvent(OnboardingEvent.Previous)
        assertEquals(OnboardingState(3), viewModel.state.value)
        viewModel.onEvent(OnboardingEvent.Reset)
        assertEquals(OnboardingState(), viewModel.state.value)
        viewModel.onEvent(OnboardingEvent.Previous)
        assertEquals(OnboardingState(), viewModel.state.value)
    }

    @Test
    fun activityShowsPagesAndFinishes() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val page = activity.requireViewById<TextView>(R.id.page)
        val hint = activity.requireViewById<View>(R.id.hint)
        fun tap(id: Int) {
            activity.requireViewById<View>(id).performClick()
            // The collectors resume through the main dispatcher, so views change only after the
            // looper idles.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Page 0 is shown as 1 of 5.
        assertEquals("Page 1 of 5", page.text.toString())
        tap(R.id.next)
        assertEquals("Page 2 of 5", page.text.toString())
        assertEquals(View.GONE, hint.visibility)

        // Skip alone does not finish the activity, and only Next from the last page does.
        tap(R.id.skip)
        assertEquals(View.VISIBLE, hint.visibility)
        assertFalse(activity.isFinishing)
        tap(R.id.next)
        assertTrue(activity.isFinishing)
        assertTrue(seen())
    }
}
