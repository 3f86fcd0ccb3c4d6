package com.fenrovo.gltreelwp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenGLActivityTest {

	@Test
	public void opensWithTheStoredValues() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("twin_trees_lwp", 0).edit().putInt("speed", 7).commit();

		OpenGLActivity activity = Robolectric.buildActivity(OpenGLActivity.class).setup().get();

		assertEquals("Cloud Speed: 7 (1 = fastest)",
				((TextView) activity.findViewById(R.id.txtSpeed)).getText().toString());
	}
}
