package unnamed;

import static org.junit.Assert.*;
import static unnamed.BootTest.*;
import static unnamed.Emu.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/** SMS orders through OrderScreen, unpaid by the host's own sms:// and paid by a registered fake. */
public class OrderTest {
	static final String GS = "unnamed.GameState", GD = "unnamed.GameData", HERO = "unnamed.Hero", GW = "unnamed.GameWorld";
	/**
	 * The panel texts are checked with startsWith: OK + HALF after the first of two sends, OK +
	 * SAVED once an order is complete, FAILED when an open fails.
	 */
	static final String FAILED = "\u53d1\u9001\u5931\u8d25!", OK = "\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u6ce8\u610f\u5b58\u6863\u3002",
			HALF = "\uff0c\u5df2\u6210\u529f\u53d1\u9001\u4e00\u6761\uff0c\u8fd8\u9700\u518d\u53d1\u9001\u4e00\u6761\u3002",
			SAVED = "\uff0c\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u4eab\u53d7\u7cbe\u5f69\u6e38\u620f\uff01", BOUGHT = "\u5df2\u8d2d\u4e70\u81f3\u5c0a\u793c\u5305\u3002";
	/**
	 * Background colour of the order panel, alpha included, because it is compared with getRGB
	 * directly.
	 */
	static final int BLUE = 0xFF0062B5;
	/** Messages the fake sent: "address|payload". */
	static final List<String> sent = new ArrayList<>();

	/** A send that succeeds: MicroEmulator's connector for "sms" opens this fake. */
	static final class Sms extends ConnectorAdapter implements MessageConnection, TextMessage {
		/**
		 * The same object serves as connection and message, so the game's setAddress and
		 * setPayloadText calls fill these fields, and send records them.
		 */
		String address, text;
		/** Opens that answer null (the host's unpaid answer) before the sends succeed again. */
		volatile int fails;

		public Connection open(String name, int mode, boolean timeouts) {
			// With fails = 1, the first open returns null and drops fails to 0; every later open
			// returns this object, even as fails goes below zero.
			return fails-- > 0 ? null : this;
		}

		public Message newMessage(String type) {
			return this;
		}

		public Message newMessage(String type, String address) {
			return this;
		}

		public void send(Message m) {
			// The game thread adds here while the test thread reads and clears the list in
			// expectSent, so both lock on sent.
			synchronized (sent) {
				sent.add(address + "|" + text);
			}
		}

		public void setAddress(String a) {
			address = a;
		}

		public String getAddress() {
			return address;
		}

		public void setPayloadText(String t) {
			text = t;
		}

		public String getPayloadText() {
			return text;
		}

		public Date getTimestamp() {
			return null;
		}

		public int numberOfSegments(Message m) {
			return 1;
		}

		public Message receive() {
			return null;
		}

		public void setMessageListener(MessageListener l) {
		}

		public void close() {
		}
	}

	@Before
	public void toHub() throws Exception {
		// sent is static and shared by all tests, so each test starts with it empty.
		sent.clear();
		start();
		toMenu(LEFT_SOFT);
		save(0);
		select(1);
		waitState(23, 5000);
	}

	@After
	public void close() throws Exception {
		stop();
	}

	static Object orders() {
		return get(MS, "gameController");
	}

	static Object panel() {
		return get(orders(), "dialog");
	}

	static int panelState() {
		return (Integer) get(panel(), "state");
	}

	/** The panel's text as laid out in lines. */
	static String shown() {
		StringBuilder b = new StringBuilder();
		for (Object line : (Vector<?>) get(panel(), "lines"))
			b.append(line);
		return b.toString();
	}

	/** Opens order row r of data.bin entry 7 the way the game does, on the paint thread; returns its type. */
	static int order(int r, int back) {
		// Column 0 of flagData is the order type, and flagTexts[r][1] is the text the panel must
		// start with. back is the state the panel returns to: 23 from the hub, 4 from inside a
		// mission.
		int type = ((byte[][]) get(GD, "flagData"))[r][0];
		String text = ((String[][]) get(GD, "flagTexts"))[r][1];
		Object old = panel();
		// startOrder runs through callSerially, on the display's thread; the wait needs a new
		// panel object in state 1, so the previous panel does not satisfy it.
		Display.getDisplay(midlet).callSerially(() -> call(orders(), "startOrder", type, text, back));
		waitFor(() -> panel() != old && panelState() == 1, 3000);
		assertEquals(31, state());
		assertTrue(shown().startsWith(text));
		return type;
	}

	/** Confirms (left soft) and waits for the answer: 3 sent, 4 failed. */
	static void confirm(int answer) {
		key(LEFT_SOFT);
		// Stops waiting as soon as the screen leaves state 31 or the panel reaches the answer.
		waitFor(() -> state() != 31 || panelState() == answer, 5000);
	}

	/** Player and save data an order may change: state, gold, the GameState flags, the saved bytes. */
	static String granted() {
		// Puts everything an order could grant into one string, so that a single assertEquals
		// compares before and after.
		return state() + " gold " + get(HERO, "gold") + " " + get(GS, "over") + get(GS, "dying") + get(GS, "finished") + get(GS, "won")
				+ " save " + Arrays.toString((byte[]) get(MIDLET, "saveData"));
	}

	/** A saved byte of MainScreen.saveBuffer as the record holds it (after header and unlockBits). */
	static int saved(int i) {
		// Bytes 18 and 19 hold gold low byte first: 20000 = 78 * 256 + 32 gives 32 and 78.
		return ((byte[]) get(MIDLET, "saveData"))[24 + i];
	}

	static void expectSent(int n, String number, String keyword, int type) {
		synchronized (sent) {
			assertEquals(sent.toString(), n, sent.size());
			for (String m : sent) {
				assertTrue(m, m.startsWith("sms://" + number + "|" + keyword + " 115 "));
				assertTrue(m, m.endsWith(" " + type + " Z600"));
			}
			sent.clear();
		}
	}

	static Object hero() {
		return call(call(GW, "getInstance"), "getHero");
	}

	/** From the hub into the first training mission, with keys; a first mission opens the controls page first. */
	static void play() {
		key(FIRE);
		waitState(24, 3000);
		key(FIRE);
		waitState(30, 3000);
		key(FIRE);
		waitState(10, 20000);
		key(RIGHT_SOFT);
		waitState(4, 3000);
	}

	@Test
	public void unpaidOrdersGrantNothing() {
		String before = granted();
		int rows = ((byte[][]) get(GD, "flagData")).length;
		for (int r = 0; r < rows; r++) {
			int type = order(r, 23);
			BufferedImage img = frame();
			int ink = 0;
			// Counts pixels in the top 40 rows that differ from the background, to show that the
			// order text was painted.
			for (int y = 0; y < 40; y++)
				for (int x = 0; x < 240; x++)
					ink += img.getRGB(x, y) == BLUE ? 0 : 1;
			assertTrue("order text not painted", ink > 100 && img.getRGB(120, 160) == BLUE);
			confirm(4);
			assertTrue(type + ": " + shown(), shown().startsWith(FAILED));
			key(LEFT_SOFT);
			waitState(23, 3000);
			assertEquals(before, granted());
		}
	}

	@Test
	public void paidOrdersGrant() {
		// Both sides must load these classes through the same loader, so that the fake registered
		// here is what the game's Connector.open finds.
		assertSame(Connector.class, cls(Connector.class.getName()));
		assertSame(Connector.class.getClassLoader(), ImplFactory.class.getClassLoader());
		assertSame(MessageConnection.class, cls(MessageConnection.class.getName()));
		Sms sms = new Sms();
		ImplFactory.registerGCF("sms", sms);
		try {
			// Rows 3 and 0 each take two messages. After the first, the flag (won for type 4,
			// finished otherwise) must still be false; the second left soft sends again and
			// completes the order.
			for (int r : new int[] { 3, 0 }) {
				int type = order(r, 23);
				confirm(3);
				assertTrue(shown(), shown().startsWith(OK + HALF));
				assertFalse((Boolean) get(GS, type == 4 ? "won" : "finished"));
				key(LEFT_SOFT);
				waitFor(() -> panelState() == 3, 5000);
				assertTrue(shown(), shown().startsWith(OK + SAVED));
				expectSent(2, "1066170073", "JG", type);
				key(LEFT_SOFT);
				waitState(23, 3000);
			}
			assertTrue((Boolean) get(GS, "won"));
			assertTrue((Boolean) get(GS, "over") && (Boolean) get(GS, "dying") && (Boolean) get(GS, "finished"));
			assertEquals(20000, get(HERO, "gold"));
			// Gold 20000 is saved as 32 and 78 in bytes 18 and 19.
			assertEquals(Arrays.asList(1, 1, 1, 1, 32, 78), Arrays.asList(saved(23), saved(24), saved(25), saved(26), saved(18), saved(19)));
			for (int type = 1; type <= 4; type++)
				assertEquals(type == 2 || type == 3, call(orders(), "onKey", type, false));
			assertEquals(BOUGHT, get(MS, "messageText"));

			key(FIRE);
			play();
			Object hero = hero();
			// Health is lowered so the revive order (row 2, back 4) can be seen to restore it to
			// 100. It needs one message and adds 1000 gold, and 21000 >> 8 = 82 lands in saved
			// byte 19.
			call(hero, "setHealth", 10);
			order(2, 4);
			confirm(3);
			assertTrue(shown(), shown().startsWith(OK + SAVED));
			expectSent(1, "106662269", "63", 3);
			assertEquals(100, get(hero, "hp"));
			assertEquals(1, get(hero, "retryCount"));
			assertEquals(21000, get(HERO, "gold"));
			assertEquals(21000 >> 8, saved(19));
			key(LEFT_SOFT);
			waitState(4, 3000);

			Object effects = get(hero, "effects");
			order(1, 4);
			confirm(3);
			expectSent(1, "106662269", "63", 2);
			waitState(4, 3000);
			// Row 1 inside a mission replaces the hero's effects object with a new one of type 61.
			assertNotSame(effects, get(hero, "effects"));
			assertEquals(61, get(get(hero, "effects"), "type"));
		} finally {
			ImplFactory.unregistedGCF("sms", sms);
		}
	}

	/** "返回" at the order text sends nothing (a declined revive ends the mission); of two messages, a failed second is sent again on "继续". */
	@Test
	public void declinedAndHalfSent() {
		Sms sms = new Sms();
		ImplFactory.registerGCF("sms", sms);
		try {
			order(3, 23);
			// Right soft at the order text returns to the hub with nothing sent.
			key(RIGHT_SOFT);
			waitState(23, 3000);
			order(3, 23);
			confirm(3);
			// The first message has already gone; fails = 1 makes the second open return null, so
			// the panel shows FAILED and won stays false.
			sms.fails = 1;
			key(LEFT_SOFT);
			waitFor(() -> panelState() == 4, 5000);
			assertTrue(shown(), shown().startsWith(FAILED));
			assertFalse((Boolean) get(GS, "won"));
			expectSent(1, "1066170073", "JG", 4);
			// Left soft sends only the missing second message.
			key(LEFT_SOFT);
			waitFor(() -> panelState() == 3, 5000);
			assertTrue(shown(), shown().startsWith(OK + SAVED));
			assertTrue((Boolean) get(GS, "won"));
			expectSent(1, "1066170073", "JG", 4);
			key(LEFT_SOFT);
			waitState(23, 3000);
			order(2, 23);
			// Declining row 2 leads to state 6, and no message is sent.
			key(RIGHT_SOFT);
			waitState(6, 3000);
			expectSent(0, "", "", 0);
		} finally {
			ImplFactory.unregistedGCF("sms", sms);
		}
	}
}
