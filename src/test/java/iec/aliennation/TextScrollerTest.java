/*
 * Checks how TextScroller wraps text into lines and limits scrolling. It reads the private fields
 * lines, maxScroll and scrollOffset through Game.get and Game.getInt. Widths are measured with the
 * host's small system font, so the tests hold for any font size.
 */
package iec.aliennation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextScrollerTest {

	private static Game game;
	private static Font font;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.start(); // fonts come from the host's device
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	@AfterClass
	public static void stop() throws Exception {
		game.stop();
	}

	private static Vector<?> lines(TextScroller scroller) throws Exception {
		return (Vector<?>) Game.get(scroller, "lines");
	}

	@Test
	public void wrapsAtSpacesWithinTheWidthAndBreaksAtNewLines() throws Exception {
		// The width fits exactly three words and a trailing space. The first line keeps its space,
		// and the last two words wrap to the next line.
		int width = font.stringWidth("alien alien alien ");
		TextScroller scroller = new TextScroller("alien alien alien alien alien\nufo\n\nbomb", 0, 0, width, 500, font);
		Vector<?> lines = lines(scroller);
		assertEquals("alien alien alien ", lines.elementAt(0));
		assertEquals("alien alien", lines.elementAt(1));
		assertEquals("ufo", lines.elementAt(2));
		// Two new lines in a row make an empty line, not a skipped one.
		assertEquals("a blank line", "", lines.elementAt(3));
		assertEquals("bomb", lines.elementAt(4));
		assertEquals(5, lines.size());
		for (int i = 0; i < lines.size(); i++) {
			assertTrue(font.stringWidth((String) lines.elementAt(i)) <= width);
		}
	}

	@Test
	public void aLineBeforeANewLineWrapsWhenOnlyItsLastCharacterPassesTheWidth() throws Exception {
		// One pixel narrower than "alien alien" means only its last character overflows. It still
		// wraps after the first word.
		int width = font.stringWidth("alien alien") - 1;
		Vector<?> lines = lines(new TextScroller("alien alien\nufo", 0, 0, width, 500, font));
		assertEquals("alien ", lines.elementAt(0));
		assertEquals("alien", lines.elementAt(1));
		assertEquals("ufo", lines.elementAt(2));
	}

	@Test
	public void scrollStaysWithinTheTextTallerThanTheFrame() throws Exception {
		// Each line takes the font height plus 2 pixels, which the expected maxScroll depends on.
		int lineHeight = font.getHeight() + 2;
		TextScroller scroller = new TextScroller("a\nb\nc\nd\ne\nf", 0, 0, 100, lineHeight * 2, font);
		// Six lines make 6 line heights of text in a 2-line frame. So maxScroll = 6 - 2 = 4 line
		// heights.
		assertEquals(lineHeight * 4, Game.getInt(scroller, "maxScroll"));
		// A negative scroll clamps at 0.
		scroller.scroll(-5);
		assertEquals(0, Game.getInt(scroller, "scrollOffset"));
		scroller.scroll(lineHeight);
		assertEquals(lineHeight, Game.getInt(scroller, "scrollOffset"));
		// From 1 line height, adding 10 would reach 11, but it clamps at maxScroll, which is 4.
		scroller.scroll(lineHeight * 10);
		assertEquals(lineHeight * 4, Game.getInt(scroller, "scrollOffset"));

		// Two lines fill the frame exactly, so maxScroll is 0.
		TextScroller shortText = new TextScroller("a\nb", 0, 0, 100, lineHeight * 2, font);
		shortText.scroll(lineHeight);
		assertEquals("a text that fits does not scroll", 0, Game.getInt(shortText, "scrollOffset"));
	}
}
