/*
 * Exercises a few Swing parts and small value types by building them directly, painting them into
 * off-screen images and reading pixels, return values or dialog contents back. waitForWindow lets
 * a test find a frame that a main method opened, because main returns nothing the test could hold.
 * The validator test lets a repeating Swing timer close the modal message so that the blocked call
 * can return its answer. The transferable and map movie type tests check plain lookups with no
 * window at all.
 */
package com.welvitix.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import com.welvitix.MoleculeTransferable;
import com.welvitix.procedure.WELVITIXMapMovieType;

class UiPartsTest {

	/**
	 * Polls every open window up to 100 times, 50 ms apart, so it waits about five seconds at
	 * most. It returns the first showing window of the given type whose title matches, taking the
	 * title from a Frame or else from a Dialog. A null title matches any such window, and null
	 * comes back if nothing turns up in time.
	 */
	static <T extends Window> T waitForWindow(Class<T> type, String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(w instanceof Frame ? ((Frame) w).getTitle() : ((java.awt.Dialog) w).getTitle())))
					return type.cast(w);
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	void colorScaleDemoDrawsTheGradientTopToBottom() throws Exception {
		ColorScale.main(new String[0]);
		javax.swing.JFrame frame = waitForWindow(javax.swing.JFrame.class, "Swing Paint Demo");
		assertNotNull(frame);
		// The gradient is expected to be the first child of the frame's content pane.
		ColorScale scale = (ColorScale) frame.getContentPane().getComponent(0);
		// The packed size must cover the 200 by 400 image painted below.
		assertTrue(scale.getWidth() >= 200 && scale.getHeight() >= 400, "packed to " + scale.getSize());
		BufferedImage image = new BufferedImage(200, 400, BufferedImage.TYPE_INT_RGB);
		// Sizing and painting run on the event thread, and invokeAndWait blocks until both are
		// done, so the image is complete before any pixel is read.
		SwingUtilities.invokeAndWait(() -> {
			scale.setSize(200, 400);
			scale.paint(image.getGraphics());
		});
		// The two samples sit 12 rows below the top and 12 rows above the last row (399 - 387).
		// The top one must be almost pure red and the bottom one almost pure blue.
		Color top = new Color(image.getRGB(15, 12));
		Color bottom = new Color(image.getRGB(15, 387));
		assertTrue(top.getRed() > 240 && top.getBlue() < 15, top.toString());
		assertTrue(bottom.getBlue() > 240 && bottom.getRed() < 15, bottom.toString());
		// Disposing the frame keeps it from being found by a later waitForWindow.
		frame.dispose();
	}

	@Test
	void colorComboReturnsAndPaintsTheChosenColour() {
		ColorCombo combo = new ColorCombo(new Color[] { Color.RED, Color.GREEN });
		combo.setSelectedIndex(1);
		assertEquals(Color.GREEN, combo.getSelectedColor());
		// The renderer gets RED at index 0 while GREEN is selected, so the painted colour must
		// come from the value passed in and not from the selection.
		Component cell = combo.getRenderer().getListCellRendererComponent(new JList<>(), Color.RED, 0, false, false);
		cell.setSize(20, 10);
		BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		((JPanel) cell).paint(image.getGraphics());
		// The centre pixel must equal the list value's RGB exactly.
		assertEquals(Color.RED.getRGB(), image.getRGB(10, 5));
	}

	/**
	 * A ValidableDialog with no owner and the given validators, so each test can set up the checks
	 * in one expression.
	 */
	static class Dialog extends ValidableDialog {
		Dialog(Validator... validators) {
			super(null);
			for (Validator v : validators)
				addValidator(v);
		}
	}

	@Test
	void validableDialogShowsEveryMessageAndRefuses() throws Exception {
		// One validator that returns null passes. No timer is running yet, so a message box here
		// would block the test.
		assertTrue(new Dialog(() -> null).checkValidators());

		AtomicBoolean shown = new AtomicBoolean();
		// Swing timers repeat by default, so this fires every 200 ms on the event thread while the
		// modal message is up. It records whether the JOptionPane's message array holds exactly
		// two entries, then disposes the dialog so the blocked call returns.
		Timer closer = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof javax.swing.JDialog) {
					JOptionPane pane = (JOptionPane) ((javax.swing.JDialog) w).getContentPane().getComponent(0);
					Object[] messages = (Object[]) pane.getMessage();
					shown.set(messages.length == 2);
					w.dispose();
				}
		});
		closer.start();
		boolean[] ok = new boolean[1];
		// Two validators give text and one gives null, so both texts are expected together in a
		// single pane and the null one is left out.
		SwingUtilities.invokeAndWait(() -> ok[0] = new Dialog(() -> "first", () -> null, () -> "second").checkValidators());
		closer.stop();
		// Any failing validator makes the check refuse.
		assertFalse(ok[0]);
		assertTrue(shown.get());
	}

	@Test
	void moleculeTransferableOffersTextAndImage() throws Exception {
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		MoleculeTransferable t = new MoleculeTransferable("C6H6", image);
		// The flavours must come in this order, text first.
		assertArrayEquals(new DataFlavor[] { DataFlavor.stringFlavor, DataFlavor.imageFlavor }, t.getTransferDataFlavors());
		assertEquals("C6H6", t.getTransferData(DataFlavor.stringFlavor));
		// The image must come back as the very object given, not an equal one.
		assertSame(image, t.getTransferData(DataFlavor.imageFlavor));
		assertFalse(t.isDataFlavorSupported(DataFlavor.javaFileListFlavor));
		// A flavour it does not offer yields null from getTransferData.
		assertNull(t.getTransferData(DataFlavor.javaFileListFlavor));
	}

	@Test
	void mapMovieTypeCodes() {
		// Each constant must round-trip through its own code.
		for (WELVITIXMapMovieType type : WELVITIXMapMovieType.values())
			assertSame(type, WELVITIXMapMovieType.forCode(type.getCode()));
		// Code 8 belongs to no constant.
		assertNull(WELVITIXMapMovieType.forCode(8));
		WELVITIXMapMovieType five = WELVITIXMapMovieType.forCode(5);
		assertTrue(five.isInitialConfPresent() && five.isLatticeCoordinates() && !five.isContentChanging());
		WELVITIXMapMovieType one = WELVITIXMapMovieType.forCode(1);
		assertFalse(one.isInitialConfPresent() || one.isLatticeCoordinates() || one.isContentChanging());
	}
}
