/*
 * Wraps a string once into lines that fit a width in a given font, then draws them horizontally
 * centred inside a clipped rectangle at a vertical scroll offset. The constructor fixes maxScroll
 * as the text height beyond the area. scroll moves the offset and clamps it to 0..maxScroll. paint
 * draws only the lines that reach into the area. Text shorter than the area is centred vertically
 * and ignores the offset.
 */
package iec.aliennation;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScroller {
    private String text;
    private Vector lines = new Vector();
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private Font font;
    private int lineHeight;

    private int x, y;
    private int areaWidth, areaHeight;

    public TextScroller(String s, int x, int y, int
            w, int h, Font font)
    {
        this.text = s;
        this.font = font;
        // Adds two pixels of spacing between lines.
        lineHeight = font.getHeight() + 2;

        this.x = x;
        this.y = y;
        areaWidth = w;
        areaHeight = h;

        lines = wrapText(text, font, areaWidth, " ");
        // Ten lines of 20 pixels in a 150-pixel area give maxScroll 50.
        maxScroll = lines.size() * lineHeight -
                areaHeight;
        if (maxScroll < 0) maxScroll = 0;
    }

    public final void paint(Graphics g) {
        g.setClip(x, y, areaWidth, areaHeight);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;

        Font oldFont = g.getFont();

        g.setFont(font);
        int startY = y - scrollOffset;
        int topMargin = 0;
        // Three lines of 20 in a 100-pixel area give a 20-pixel top margin, and the scroll offset
        // is ignored.
        if (areaHeight > lineHeight * lines.size()) {
          topMargin = (areaHeight - lineHeight * lines.size()) / 2;
          startY = y + topMargin;
        }
        for (int i = 0; i < lines.size(); i++) {
            // Lines ending above the area top are skipped, and the loop stops once the next line
            // starts below the bottom.
            if (startY + font.getHeight() > y) {
                String s = (String) lines.elementAt(i);
                // Anchor 0 means top-left, so the x offset centres each line within the area
                // width.
                g.drawString(s, x + (areaWidth - font.stringWidth(s)) / 2, startY, 0);
            }
            startY += lineHeight;
            if (startY > y + areaHeight) break;
        }
        g.setFont(oldFont);
    }

    public final void scroll(int dir) {
        scrollOffset += dir;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;
    }

    /**
     * Cuts lines off the front of s until it is empty. A newline ends the line when the text
     * before it fits w. Otherwise the longest fitting prefix is searched from the previous line's
     * length, then pulled back to just after the last wrap character.
     */
    private static Vector wrapText(String s, Font f, int w, String wrapChars) {
        Vector v = new Vector();
        String sub = s;
        // Carries the previous line's length as the next starting guess, so lines of similar
        // length need few width measurements.
        int lastIndex = 1;

        try {
            while (!sub.equals("")) {
                int breakPoint = -1;
                if ((breakPoint = sub.indexOf("\n")) > 0 && f.stringWidth(sub.substring(0, breakPoint)) > w) {
                    breakPoint = -1;
                }
                if (breakPoint == -1) {
                    if (lastIndex > sub.length()) breakPoint = sub.length();
                    else {
                        breakPoint = lastIndex;
                        // delta shrinks the prefix when the guess is too wide and grows it
                        // otherwise. The loop stops at the first length that fits while one more
                        // character would not.
                        int delta = (f.stringWidth(sub.substring(0, breakPoint)) > w ? -1 : 1);
                        if (breakPoint < sub.length())
                            while ((f.stringWidth(sub.substring(0, breakPoint)) > w ||
                                    f.stringWidth(sub.substring(0, breakPoint + 1)) <= w) &&
                                    (breakPoint += delta) != sub.length());
                    }
                    if (!wrapChars.equals("")) {
                        int endBreakPoint = breakPoint;
                        if (breakPoint < sub.length()) do {
                            if (wrapChars.indexOf(sub.substring(breakPoint - 1, breakPoint)) != -1) break;
                        } while (--breakPoint != 0);
                        // With no wrap character in the prefix, the hard break at the width limit
                        // is kept.
                        if (breakPoint == 0) breakPoint = endBreakPoint;
                    }
                }
                lastIndex = breakPoint;
                v.addElement(sub.substring(0, breakPoint));
                if (breakPoint == sub.length()) sub = "";
                else {
                    sub = sub.substring(breakPoint);
                    // One newline right after the break is dropped so it does not start the next
                    // line.
                    if (sub.substring(0, 1).equals("\n"))
                        sub = sub.substring(1);
                }
            }
        } catch (Exception ex) {
            // Any exception ends wrapping and returns the lines built so far.
            System.out.println("getSubsection:" + ex);
        }
        return v;
    }

}
