/*
 * Draws a boxed, scrollable text panel wrapped by character, and runs a small state machine driven
 * by repeated paint calls. Each paint clears the panel rectangle and then dispatches on state.
 * State 0 lays out the main text and moves to 1, states 1 and 5 show text with buttons and react
 * to host.getState(), states 3 and 4 show a prefixed message and report true or false through
 * setChoice, and state 2 draws only the label. layoutText fills lines, scrollOffset and
 * visibleLineCount, which the drawing and scrolling methods then read. setBounds and setLabels
 * must run before the first layout, since layout reads the bounds and the text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel {
    /**
     * Current display mode, 0 to 5, dispatched in paint; any other value draws only the
     * background.
     */
    protected int state;
    /**
     * Wrapped lines of the current text, rebuilt by each layoutText call.
     */
    protected Vector lines;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected int padding;
    /**
     * Offset of the first text line below y; layoutText adds half the leftover vertical space to
     * it on every call.
     */
    protected int textTop;
    protected String text;
    /**
     * Laid out in place of advancing when the main text has been read to the end and showPending
     * is set.
     */
    protected String pendingText;
    protected String label;
    protected String prefix;
    protected String altPrefix;
    protected String confirmLabel;
    protected String returnLabel;
    protected String leftLabel;
    protected String rightLabel;
    protected String leftChoiceLabel;
    protected String rightChoiceLabel;
    protected String leftSoftLabel;
    protected String rightSoftLabel;
    /**
     * Index of the first visible line, kept between 0 and lines.size() - visibleLineCount by the
     * scroll methods.
     */
    protected int scrollOffset;
    protected int visibleLineCount;
    protected int lineHeight;
    protected int borderColor;
    protected int textColor;
    protected int backgroundColor;
    protected int scrollbarColor;
    protected Font font;
    protected DialogHost host;
    protected boolean showPending;

    public TextPanel(DialogHost host, Font font) {
        // Initial capacity 30, growing one element at a time.
        this.lines = new Vector(30, 1);
        this.host = host;
        this.font = font;
        this.state = 0;
        this.showPending = false;
        initColorsAndLabels();
    }

    /**
     * Lays out the main text again and returns to state 1, resetting the scroll position.
     */
    public void update() {
        showText();
    }

    /**
     * Shows prefix followed by text, or prefix alone when text is null or empty, then enters state
     * 3, where a host state of 0 reports true.
     */
    public void showWithPrefix(String text) {
        StringBuffer sb = new StringBuffer(this.prefix);
        if (text != null && text.length() > 0) {
            sb.append(text);
        }
        layoutText(sb.toString());
        host.requestRedraw();
        state = 3;
    }

    /**
     * Same as showWithPrefix but with altPrefix, entering state 4, where a host state of 0 reports
     * false.
     */
    public void showWithAltPrefix(String text) {
        StringBuffer sb = new StringBuffer(this.altPrefix);
        if (text != null && text.length() > 0) {
            sb.append(text);
        }
        layoutText(sb.toString());
        host.requestRedraw();
        state = 4;
    }

    public void setBounds(int x, int y, int width, int height, int padding, int textTop) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.textTop = textTop;
    }

    public void setLabels(String text, String label, String prefix, String altPrefix) {
        this.text = text;
        this.label = label;
        this.prefix = prefix;
        this.altPrefix = altPrefix;
        this.showPending = false;
    }

    /**
     * Clears the panel and then draws the current state; any exception is printed instead of
     * reaching the caller.
     */
    public void paint(Graphics g) {
        try {
            clearBackground(g);
            switch (state) {
                case 0:
                    // State 0 draws nothing itself: showText lays out the text, asks for a redraw
                    // and moves to state 1.
                    showText();
                    break;
                case 1:
                    drawTextState(g);
                    break;
                case 2:
                    drawTextCentered(g);
                    break;
                case 3:
                    drawChoiceConfirm(g);
                    break;
                case 4:
                    drawChoiceCancel(g);
                    break;
                case 5:
                    drawAltTextState(g);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showText() {
        layoutText(text);
        host.requestRedraw();
        state = 1;
    }

    protected void drawTextState(Graphics g) {
        drawLines(g);
        // The confirm button appears only once the last line is visible; until then an empty
        // string keeps its slot blank.
        if (isAtEnd()) {
            drawButtons(g, confirmLabel, returnLabel);
        } else {
            drawButtons(g, "", returnLabel);
        }
        // Host state 0 advances only at the end of the text, to pendingText in state 5 if
        // showPending is set, otherwise to state 2 with startNext; 1 finishes, and 2 and 3 scroll.
        switch (host.getState()) {
            case 0:
                if (isAtEnd()) {
                    if (showPending) {
                        layoutText(pendingText);
                        host.requestRedraw();
                        state = 5;
                    } else {
                        state = 2;
                        host.startNext();
                    }
                }
                break;
            case 1:
                host.finish();
                state = 4;
                host.requestRedraw();
                break;
            case 2:
                scrollUp();
                break;
            case 3:
                scrollDown();
                break;
        }
    }

    /**
     * Like drawTextState but with leftLabel and rightLabel, and reaching the end always goes to
     * state 2 through startNext.
     */
    protected void drawAltTextState(Graphics g) {
        drawLines(g);
        if (isAtEnd()) {
            drawButtons(g, leftLabel, rightLabel);
        } else {
            drawButtons(g, "", rightLabel);
        }
        switch (host.getState()) {
            case 0:
                if (isAtEnd()) {
                    state = 2;
                    host.startNext();
                }
                break;
            case 1:
                host.finish();
                state = 4;
                host.requestRedraw();
                break;
            case 2:
                scrollUp();
                break;
            case 3:
                scrollDown();
                break;
        }
    }

    /**
     * Draws only the label, centred at a third of the width and halfway down, with no lines or
     * buttons.
     */
    protected void drawTextCentered(Graphics g) {
        g.setColor(textColor);
        g.drawString(label, x + width / 3, y + height / 2, Graphics.HCENTER | Graphics.TOP);
    }

    protected void drawChoiceConfirm(Graphics g) {
        drawLines(g);
        drawButtons(g, leftChoiceLabel, rightChoiceLabel);
        // Host state 0 reports true; state stays 3, so each paint while the host reads 0 calls
        // setChoice again.
        switch (host.getState()) {
            case 0:
                host.setChoice(true);
                break;
            case 2:
                scrollUp();
                break;
            case 3:
                scrollDown();
                break;
        }
    }

    protected void drawChoiceCancel(Graphics g) {
        drawLines(g);
        drawButtons(g, leftSoftLabel, rightSoftLabel);
        // Host state 0 reports false; the other cases scroll as in drawChoiceConfirm.
        switch (host.getState()) {
            case 0:
                host.setChoice(false);
                break;
            case 2:
                scrollUp();
                break;
            case 3:
                scrollDown();
                break;
        }
    }

    /**
     * Clears lines and scroll, then derives the grid: a font height of 15 gives lineHeight 16, and
     * height 100 with textTop 10 leaves 100 - 20 - 16 - 3 = 61 pixels, so 3 lines fit and textTop
     * grows by (61 % 16) / 2 = 6 to centre them.
     */
    protected void layoutText(String text) {
        lines.removeAllElements();
        scrollOffset = 0;
        visibleLineCount = 0;
        lineHeight = font.getHeight() + 1;
        // Width 120 with padding 4 gives a usable width of 120 - 8 - 6 = 106 pixels.
        int maxWidth = width - padding * 2 - 6;
        int verticalSpace = height - textTop * 2 - lineHeight - 3;
        visibleLineCount = verticalSpace / lineHeight;
        textTop += (verticalSpace % lineHeight) / 2;
        int start = 0;
        int end = 1;
        // A null text throws here; an empty text still yields one empty line through the tail
        // check below.
        int len = text.length();
        // Grows the window [start, end) one character at a time; once it is wider than maxWidth,
        // the window minus its last character becomes a line and the next line starts at that
        // character, so breaks fall between any characters, not at spaces.
        while (end < len) {
            int w = font.substringWidth(text, start, end - start);
            if (w > maxWidth) {
                lines.addElement(text.substring(start, end - 1));
                start = end - 1;
            }
            end++;
        }
        // The characters from start to the end of text become the last line.
        if (end > start) {
            lines.addElement(text.substring(start));
        }
        // Shorter texts shrink the visible count so drawLines never reads past the last line.
        if (visibleLineCount > lines.size()) {
            visibleLineCount = lines.size();
        }
    }

    protected void scrollUp() {
        // A redraw is requested even when already at the top.
        if (scrollOffset > 0) {
            scrollOffset--;
        }
        host.requestRedraw();
    }

    protected void scrollDown() {
        // The bound keeps scrollOffset + visibleLineCount within lines.size(); with 10 lines and 3
        // visible, scrolling stops at offset 7.
        if (scrollOffset < lines.size() - visibleLineCount) {
            scrollOffset++;
        }
        host.requestRedraw();
    }

    protected void drawLines(Graphics g) {
        g.setColor(textColor);
        for (int i = 0; i < visibleLineCount; i++) {
            int offset = scrollOffset + i;
            g.drawString((String) lines.elementAt(offset), x + padding, y + textTop + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // The scrollbar appears only when some lines are hidden, which also keeps the divisor
        // below positive.
        if (visibleLineCount < lines.size()) {
            g.setColor(scrollbarColor);
            g.drawLine(x + width - 3, y + 3, x + width - 3, y + height - lineHeight - 5);
            // The thumb travels over height - lineHeight - 8 pixels: with height 100, lineHeight
            // 16, 10 lines, 3 visible and offset 7 it sits at y + 3 + 7 * 76 / 7 = y + 79, the
            // bottom of the track.
            int thumbY = y + 3 + scrollOffset * (height - lineHeight - 8) / (lines.size() - visibleLineCount);
            g.fillRect(x + width - 5, thumbY, 4, 2);
        }
    }

    /**
     * With 10 lines, 3 visible and offset 7, 7 + 3 >= 10 so the end is reached.
     */
    protected boolean isAtEnd() {
        return scrollOffset + visibleLineCount >= lines.size();
    }

    /**
     * btn1 goes bottom-left and btn2 bottom-right; a null label draws nothing.
     */
    protected void drawButtons(Graphics g, String btn1, String btn2) {
        g.setColor(borderColor);
        if (btn1 != null) {
            g.drawString(btn1, x + 1, y + height - 1, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (btn2 != null) {
            g.drawString(btn2, x + width - 1, y + height - 1, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    protected void clearBackground(Graphics g) {
        g.setColor(backgroundColor);
        // The clip confines all later drawing in this paint to the panel rectangle.
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
    }

    /**
     * lineHeight set here from the default font is replaced in layoutText by the panel font height
     * plus one; the null right labels leave the choice states with a left button only.
     */
    protected void initColorsAndLabels() {
        Font f = Font.getDefaultFont();
        lineHeight = f.getHeight();
        borderColor = 13546266;
        textColor = 15073279;
        backgroundColor = 25269;
        scrollbarColor = 0xFFFF00;

        confirmLabel = "\u786e\u5b9a";
        returnLabel = "\u8fd4\u56de";
        leftChoiceLabel = "\u7ee7\u7eed";
        rightChoiceLabel = null;
        leftSoftLabel = "\u7ee7\u7eed";
        rightSoftLabel = null;
    }
}
