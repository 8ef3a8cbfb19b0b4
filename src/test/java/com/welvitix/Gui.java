package com.welvitix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Finds and drives windows and components for the dialog tests. */
public class Gui {

	/** The showing dialog with that title, waiting up to five seconds; null if none. */
	public static Dialog dialog(String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && (title == null || title.equals(((Dialog) w).getTitle())))
					return (Dialog) w;
			Thread.sleep(50);
		}
		return null;
	}

	public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type, test));
		}
		return found;
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = all(root, type, test);
		return found.isEmpty() ? null : found.get(0);
	}

	public static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	public static boolean hasLabel(Container root, String text) {
		return find(root, JLabel.class, l -> text.equals(l.getText())) != null;
	}

	/** The message of the option pane a dialog shows, as text. */
	public static String message(Container dialog) {
		javax.swing.JOptionPane pane = find(dialog, javax.swing.JOptionPane.class, p -> true);
		return String.valueOf(pane.getMessage());
	}

	/** Clicks on the event thread and waits for the click to be handled. */
	public static void click(AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** Runs a step on the event thread later, for calls that block while a modal dialog shows. */
	public static void later(Runnable step) {
		SwingUtilities.invokeLater(step);
	}
}
