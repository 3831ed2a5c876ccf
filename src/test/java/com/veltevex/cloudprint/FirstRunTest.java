/*
 * Robolectric tests of the first-run path. A new user is sent from the main screen to the privacy
 * policy, and accepting it leads through the intro to printer setup. A returning user stays on the
 * main screen.
 */
package com.veltevex.cloudprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Before
	public void setUp() {
		AppTestSupport.server();
	}

	@Test
	public void firstRunLandsOnThePrivacyPolicy() {
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		// The main screen finishes itself and hands over to the policy screen.
		assertTrue(main.isFinishing());
		assertEquals(InitPrivacyPolicyActivity.class.getName(),
				AppTestSupport.nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void acceptingThePolicyLeadsToTheIntroAndThenToPrinterSetup() {
		InitPrivacyPolicyActivity policy = AppTestSupport.start(InitPrivacyPolicyActivity.class);
		View accept = policy.findViewById(R.id.button4);
		// Accept stays disabled until the policy checkbox is ticked.
		assertFalse(accept.isEnabled());
		((CheckBox) policy.findViewById(R.id.checkedTextView)).setChecked(true);
		// performClick returns true only when a click listener ran.
		assertTrue(accept.performClick());
		assertTrue(CurrentPreferencesUtils.isppAccepted(policy));
		Intent intro = AppTestSupport.nextStarted(policy);
		assertEquals(IntroScreenActivity.class.getName(), intro.getComponent().getClassName());

		// The intro is started with the very intent the policy screen sent.
		IntroScreenActivity introScreen = AppTestSupport.start(IntroScreenActivity.class, intro);
		// Continue clears the first-time flag and goes to printer selection.
		introScreen.findViewById(R.id.intro_continue).performClick();
		assertFalse(CurrentPreferencesUtils.isFirstTimeOnApp(introScreen));
		assertEquals(SelectPrinterActivity.class.getName(),
				AppTestSupport.nextStarted(introScreen).getComponent().getClassName());
	}

	@Test
	public void pastTheFirstRunTheMainScreenShowsItsCards() {
		// Marks both the policy as accepted and the intro as seen.
		AppTestSupport.pastFirstRun();
		CloudPrint main = AppTestSupport.start(CloudPrint.class);
		// With both flags set, the main screen doesn't finish and redirect.
		assertFalse(main.isFinishing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.newstuff).getVisibility());
	}
}
