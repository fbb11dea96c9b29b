package com.nornevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.nornevia.Harness;
import com.nornevia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() throws Exception {
		Harness.startServer();
	}

	@Test
	public void startsLoggedOutWithLoginButtonAndNoRows() {
		MainActivity main = Harness.launch(MainActivity.class, null);
		assertEquals(main.getString(R.string.status_not_logged_in),
				((TextView) main.findViewById(R.id.txtStatus)).getText().toString());
		assertTrue(main.findViewById(R.id.btnLogin).isShown());
		assertEquals(View.GONE, main.findViewById(R.id.scrMages).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btnLoad).getVisibility());
	}
}
