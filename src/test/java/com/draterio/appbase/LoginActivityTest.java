package com.draterio.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void launcherShowsTryMe() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button tryMe = (Button) activity.findViewById(R.id.tryMeButton);
		assertNotNull(tryMe);
		assertEquals("Try me", tryMe.getText().toString());
	}
}
