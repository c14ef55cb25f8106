package com.example.findmycarapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun splashThenMapScreen() {
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Find My Car Logo").assertIsDisplayed()
        compose.mainClock.advanceTimeBy(2500)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Find My Car Logo").assertDoesNotExist()
        for (button in listOf("Help", "Park Here", "Find My Car", "Navigate"))
            compose.onNodeWithContentDescription(button).assertIsDisplayed()
    }
}
