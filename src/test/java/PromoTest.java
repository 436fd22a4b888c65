import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The promo screen, the exit screens and the device id, through the game as GameHarness starts it. */
public class PromoTest {
	static final String IMEI_PROPERTY = "com.nokia.IMEI";
	/** Query strings of the promo requests the server got. */
	final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
	HttpServer server;

	@After
	public void stopServer() {
		if (this.server != null) {
			this.server.stop(0);
		}
		System.clearProperty(IMEI_PROPERTY);
	}

	/** The promo stand-in on 8765, recording each promo request's query. */
	void startPromoServer() throws Exception {
		this.server = PromoServer.start(8765);
		this.server.removeContext("/getpromo");
		this.server.createContext("/getpromo", ex -> {
			this.queries.add(ex.getRequestURI().getRawQuery());
			PromoServer.promo(ex);
		});
	}

	/** Starts the game with the record store holding this ad id (none for null). */
	static GameHarness startWithLastAd(String id) throws Exception {
		GameHarness.start(); // the emulator must be up for the record store
		try {
			RecordStore.deleteRecordStore("0a1");
		} catch (Exception e) {
			; // no store yet
		}
		if (id != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeUTF(id);
			RecordStore store = RecordStore.openRecordStore("0a1", true);
			store.addRecord(bytes.toByteArray(), 0, bytes.size());
			store.closeRecordStore();
		}
		return GameHarness.start();
	}

	static GameHarness loadAd(GameHarness game) throws Exception {
		assertTrue("ad loaded", game.runUntil(() -> game.screen.network.adLoaded, 5000));
		return game;
	}

	static Object field(Object target, Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static boolean destroyed(MIDlet midlet) throws Exception {
		return (Boolean) field(midlet, MIDlet.class, "destroyed");
	}

	static String storedAdId() throws Exception {
		RecordStore store = RecordStore.openRecordStore("0a1", true);
		try {
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
		} finally {
			store.closeRecordStore();
		}
	}

	static void toExitPrompt(GameHarness game) throws Exception {
		game.press(GameHarness.DOWN);
		game.press(GameHarness.DOWN);
		game.press(GameHarness.FIRE);
		assertEquals(10, game.screenId());
	}

	/** Start: the promo screen first, and the start ad task registers the MIDlet with the ad SDK and asks for the start ad. */
	@Test
	public void startOpensPromoScreenAndRunsStartAdTask() throws Exception {
		DisplayHolder.midlet = null;
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		GameHarness game;
		try {
			game = GameHarness.start();
			long end = System.currentTimeMillis() + 2000;
			while (!printed.toString().contains("Vserv stand-in: no start ad") && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		} finally {
			System.setOut(console);
		}
		assertEquals(9, game.screenId());
		assertTrue("start ad asked for", printed.toString().contains("Vserv stand-in: no start ad"));
		assertSame(game.midlet, DisplayHolder.midlet);
		assertSame(game.screen, DisplayHolder.getActiveCanvas());
	}

	/** The promo ad and the reply's six fields: the ad shown, its id kept and sent as lastad next start. */
	@Test
	public void promoAdShownKeptAndSentAsLastAd() throws Exception {
		startPromoServer();
		AdCanvas ad = loadAd(startWithLastAd(null)).screen.network;
		assertEquals("101", ad.lastAdId);
		assertEquals("NEW PUZZLE PACK", ad.adText1);
		assertEquals("http://localhost:8765/img/101.png", ad.adUrl);
		assertTrue(ad.adText2, ad.adText2.startsWith("FIFTY FRESH PUZZLES"));
		assertEquals("http://localhost:8765/offer/101", ad.adLink);
		assertEquals("0", ad.adFlag);
		assertEquals(120, ad.adImage.getWidth());
		assertEquals(60, ad.adImage.getHeight());
		assertTrue(this.queries.get(0), this.queries.get(0).matches("game=iloveyou&appversion=1\\.0\\.0&lastad=0&imei=.*"));
		assertEquals("101", storedAdId());

		ad = loadAd(GameHarness.start()).screen.network;
		assertTrue(this.queries.get(1), this.queries.get(1).contains("&lastad=101&"));
		assertEquals("102", ad.lastAdId);
		assertEquals("SPACE RACE 2", ad.adText1);
		assertEquals("102", storedAdId());
	}

	/** Demo ad: no server; "Please wait.." until 10 s have passed, then the JAD's demo ad. */
	@Test
	public void demoAdAfterTenSecondsWithoutAd() throws Exception {
		GameHarness game = GameHarness.start();
		AdCanvas ad = game.screen.network;
		game.frame();
		long start = System.currentTimeMillis();
		assertEquals("Please wait..", field(field(ad, AdCanvas.class, "textLayout"), TextLayout.class, "text"));
		assertTrue(game.runUntil(() -> ad.demoMode, 11500));
		assertTrue(System.currentTimeMillis() - start >= 9800);
		assertFalse(ad.adLoaded);
		assertEquals("http://localhost:8765/offer/demo", ad.adLink);
	}

	/** Promo keys, flag "0": left soft opens the link, down/up scroll, right soft goes on to the splash. */
	@Test
	public void promoKeysOpenLinkScrollAndGoOn() throws Exception {
		startPromoServer();
		GameHarness game = loadAd(startWithLastAd(null));
		AdCanvas ad = game.screen.network;
		GameHarness.requests.clear();
		game.press(GameHarness.SOFT_LEFT);
		assertEquals(Collections.singletonList("http://localhost:8765/offer/101"), GameHarness.requests);
		game.press(GameHarness.DOWN);
		assertEquals(1, ad.scrollOffset);
		game.press(GameHarness.UP);
		assertEquals(0, ad.scrollOffset);
		game.press(GameHarness.SOFT_RIGHT);
		assertEquals(4, game.screenId());
		assertFalse(destroyed(game.midlet));
	}

	/** Promo keys, flag "1" (ad 103 after 102): the icon becomes picture 4105, right soft ends the MIDlet. */
	@Test
	public void flagOneAdSwapsIconAndQuitsOnRightSoft() throws Exception {
		startPromoServer();
		GameHarness game = loadAd(startWithLastAd("102"));
		AdCanvas ad = game.screen.network;
		assertEquals("103", ad.lastAdId);
		assertEquals("1", ad.adFlag);
		Image icon = Image.createImage(32, 32);
		ad.adIcon.draw(icon.getGraphics(), 0, 0, 20);
		int[] pixel = new int[1];
		icon.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		assertEquals(0xA06020, pixel[0] & 0xFFFFFF); // 4105's colour, not 4104's 0x20A0A0
		VservShowTask.configHashTable = null;
		game.press(GameHarness.SOFT_RIGHT);
		assertEquals(9, game.screenId());
		assertNotNull("end ad task ran", VservShowTask.configHashTable);
		assertTrue("MIDlet destroyed", destroyed(game.midlet));
	}

	/** A reply with no '~': no crash, no ad, and the demo ad once 10 s have passed. */
	@Test
	public void unsplittableReplyFallsBackToDemoAd() throws Exception {
		this.server = HttpServer.create(new InetSocketAddress(8765), 0);
		this.server.createContext("/", ex -> {
			byte[] body = "garbage".getBytes("ISO-8859-1");
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		});
		this.server.start();
		GameHarness game = startWithLastAd(null);
		AdCanvas ad = game.screen.network;
		for (int i = 0; i < 10; i++) {
			game.frame();
		}
		assertEquals("garbage", ad.response);
		assertFalse(ad.adLoaded);
		assertFalse(ad.demoMode);
		ad.time -= 10000; // the 10 s wait itself is demoAdAfterTenSecondsWithoutAd's
		game.frame();
		assertTrue(ad.demoMode);
		assertFalse(ad.adLoaded);
		assertEquals("http://localhost:8765/offer/demo", ad.adLink);
		assertEquals(9, game.screenId());
	}

	/** persistAdId(1) writes the id (first record, then over it); persistAdId(0) on a fresh AdCanvas reads it. */
	@Test
	public void adIdRoundTripsThroughRecordStore() throws Exception {
		GameHarness game = startWithLastAd(null);
		for (String id : new String[] { "777", "12" }) {
			AdCanvas writer = new AdCanvas(game.midlet, game.screen);
			writer.lastAdId = id;
			writer.persistAdId(1);
			AdCanvas reader = new AdCanvas(game.midlet, game.screen);
			assertEquals("0", reader.lastAdId);
			reader.persistAdId(0);
			assertEquals(id, reader.lastAdId);
		}
		RecordStore store = RecordStore.openRecordStore("0a1", true);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	/** Exit prompt (10): left soft shares with the device id and fbGameId and goes to 8; right soft goes to 8 quietly. */
	@Test
	public void exitPromptSharesOrSkips() throws Exception {
		GameHarness game = GameHarness.start();
		game.toMenu();
		toExitPrompt(game);
		GameHarness.requests.clear();
		game.press(GameHarness.SOFT_LEFT);
		assertEquals(8, game.screenId());
		assertEquals(Collections.singletonList("http://promo.example/promo/getpromo/fbauth.php?id=" + game.screen.imei
				+ "&gameid=1001"), GameHarness.requests);
		game.screen.screenRenderer.SCREEN = 10; // the prompt again, without the slow menu sounds
		GameHarness.requests.clear();
		game.press(GameHarness.SOFT_RIGHT);
		assertEquals(8, game.screenId());
		assertEquals(0, GameHarness.requests.size());
	}

	/** Exit screen (8): right soft back to the menu; left soft runs the end ad task and ends the MIDlet. */
	@Test
	public void exitScreenBackOrQuit() throws Exception {
		GameHarness game = GameHarness.start();
		game.toMenu();
		game.screen.screenRenderer.SCREEN = 8; // the way here is exitPromptSharesOrSkips's
		game.press(GameHarness.SOFT_RIGHT);
		assertEquals(6, game.screenId());
		assertFalse(destroyed(game.midlet));
		game.screen.screenRenderer.SCREEN = 8;
		VservShowTask.configHashTable = null;
		game.press(GameHarness.SOFT_LEFT);
		assertNotNull("end ad task ran", VservShowTask.configHashTable);
		assertTrue("MIDlet destroyed", destroyed(game.midlet));
	}

	/** Device id: the phone's IMEI property is the device id and goes with the promo request; else 10 random digits. */
	@Test
	public void deviceIdFromImeiPropertyElseRandomDigits() throws Exception {
		startPromoServer();
		System.setProperty(IMEI_PROPERTY, "356938035643809");
		GameHarness game = GameHarness.start();
		game.frame();
		assertEquals("356938035643809", game.screen.imei);
		assertTrue(this.queries.get(0), this.queries.get(0).endsWith("&imei=356938035643809"));
		System.clearProperty(IMEI_PROPERTY);
		String first = GameHarness.start().screen.imei;
		String second = GameHarness.start().screen.imei;
		assertTrue(first, first.matches("[0-9]{10}"));
		assertNotEquals(first, second);
	}
}
