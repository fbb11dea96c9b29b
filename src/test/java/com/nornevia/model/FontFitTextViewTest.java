/*
 * Checks with native graphics, so text is really measured, that fitText keeps the set size when
 * the text fits the width and otherwise shrinks it just enough to fit.
 */
package com.nornevia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontFitTextViewTest {
	@Test
	public void shrinksATooWideTextAndLeavesOneThatFits() {
		FontFitTextView view = new FontFitTextView(RuntimeEnvironment.getApplication());
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
		String name = "Morgana le Fay of the Lake (#12345)";
		view.fitText(name, 2000);
		// The name is far narrower than 2000 pixels at 40 px, so the size must stay exactly 40.
		assertEquals(40, view.getTextSize(), 0);

		view.fitText(name, 200);
		assertTrue(view.getTextSize() < 40);
		assertTrue(view.getPaint().measureText(name) <= 200);
		// The lower bound checks the text was shrunk to about the width, not far below it.
		assertTrue(view.getPaint().measureText(name) > 150);
	}
}
