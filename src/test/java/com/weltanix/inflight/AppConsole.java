/*
 * Runs the whole app as a console session inside one Robolectric test. Robolectric only records
 * the intents an app starts, so the class keeps its own stack of activity controllers. After every
 * command, settle runs the main looper, turns recorded intents for the app into new controllers
 * and tears down finishing ones, resuming the one beneath. show then prints the top activity, any
 * open dialog and new toast, and saves a PNG of the window in front. Views are found by resource
 * id name first, then by text, through a walk that skips hidden views and the children of
 * PinEntryView.
 */
package com.weltanix.inflight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;

import dalvik.system.CloseGuard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.philio.pinentry.PinEntryView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric, its host here, from its launcher activity, and does
 * the host's part for a person at the command line. It reads one command a line from standard
 * input and after each prints the current screen and writes it to target/screens/NN.png:
 *
 * <pre>
 *   wait SECONDS           let the app and its background tasks run
 *   tap ID-OR-TEXT         tap a view, list row, grid or calendar cell, or dialog button
 *   type ID TEXT           type into an EditText or PinEntryView
 *   type TEXT              type into the open dialog's only field
 *   menu ID-OR-TITLE       choose an options-menu or context-menu item
 *   back                   the Back key
 *   start CLASS [TIME]     start an activity of the app, with an optional "time" extra
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppConsole {

	/**
	 * Controllers from bottom to top. The last is the foreground activity, and top() throws when
	 * the stack is empty.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private Application app;
	/**
	 * The toast already printed, so show reports each toast once.
	 */
	private Toast lastToast;
	/**
	 * Counter for the file names, from 00; %02d widens past 99 to three digits.
	 */
	private int screenNumber;

	public static void main(String[] args) {
		// Exit status 0 only when the run test passed.
		System.exit(JUnitCore.runClasses(AppConsole.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// the app leaves a read-only database handle open: no leak reports between the screens
		CloseGuard.setEnabled(false);
		app = RuntimeEnvironment.getApplication();
		// The launcher intent names the activity the app declares as its entry point.
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			// Blank and # lines are not echoed and do not trigger a screen print.
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			try {
				// A failing command is printed with "!" and the session goes on, and the screen is
				// still shown after it.
				command(line);
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			settle();
			show();
		}
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	private void command(String line) throws Exception {
		// Limit 2 keeps the rest of the line, spaces included, as one argument.
		String[] words = line.split("\\s+", 2);
		String arg = words.length > 1 ? words[1] : "";
		switch (words[0]) {
		case "wait":
			// Seconds may be fractional: 1.5 gives 1,500 ms. Real time passes so background
			// threads can finish, with the looper run every 50 ms.
			long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
			while (System.currentTimeMillis() < end) {
				Thread.sleep(50);
				settle();
			}
			break;
		case "tap":
			tap(arg);
			break;
		case "type":
			type(arg);
			break;
		case "menu":
			menu(arg);
			break;
		case "back":
			// An open dialog takes Back before the activity, as on a device.
			Dialog dialog = dialog();
			if (dialog != null) dialog.cancel();
			else top().onBackPressed();
			break;
		case "start":
			String[] parts = arg.split("\\s+");
			// A name without a dot is taken to be in the app's package: Logon becomes the package
			// name plus ".Logon".
			String name = parts[0].contains(".") ? parts[0] : app.getPackageName() + "." + parts[0];
			Intent intent = new Intent().setClassName(app, name);
			// The optional second word must parse as a long; it is put as the "time" extra.
			if (parts.length > 1) intent.putExtra("time", Long.parseLong(parts[1]));
			launch(intent);
			break;
		default:
			System.out.println("! commands: wait, tap, type, menu, back, start");
		}
	}

	/** Opens an activity of the app over the current one, as Android would. */
	private void launch(Intent intent) throws ClassNotFoundException {
		// The covered activity is paused and stopped but kept, so it can be resumed when the one
		// above finishes.
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
		// asSubclass throws if the named class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start, post-create and resume, and makes it
		// visible.
		stack.add(Robolectric.buildActivity(type, intent).setup());
	}

	/** Runs the main looper, opens the activities that the app started and closes finished ones. */
	private void settle() throws ClassNotFoundException {
		// Repeats until a pass finds nothing to start or finish, since a new activity may at once
		// start or finish another.
		boolean changed = true;
		while (changed) {
			// idleFor moves the paused looper's clock 50 ms on and runs the posts that fall due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			changed = false;
			for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
				// Each recorded intent is consumed once. Starts made on the Application are read
				// from its own queue when the activity has none.
				Intent next = shadowOf(controller.get()).getNextStartedActivity();
				if (next == null) next = shadowOf(app).getNextStartedActivity();
				if (next != null) {
					changed = true;
					// Only intents naming a class in this package become activities; anything
					// else, including implicit intents, is printed instead.
					if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
						launch(next);
					} else {
						System.out.println("intent for another app: " + next.getAction() + " " + next.getDataString());
					}
				}
			}
			// Walks from the top down, so removing an entry does not shift the ones still to
			// visit.
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = stack.get(i);
				if (controller.get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					// Only the top entry is still resumed; the lower ones were already paused and
					// stopped by launch.
					if (wasTop) controller.pause().stop();
					controller.destroy();
					stack.remove(i);
					changed = true;
					// The newly uncovered activity goes through restart, resume and visible, as
					// after Back on a device.
					if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume().visible();
				}
			}
		}
	}

	private Dialog dialog() {
		// Dialogs are listed in the order shown, so the latest one still showing is the one in
		// front.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	private View root() {
		Dialog dialog = dialog();
		// Lookups act on the open dialog when there is one, else on the top activity.
		return (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView();
	}

	private String idName(View view) {
		if (view.getId() == View.NO_ID) return null;
		try {
			// Ids set in code without a resource entry throw here and count as having no name.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static boolean onScreen(View view) {
		// getGlobalVisibleRect is false for a view clipped fully out of sight, so such a view is
		// neither listed nor tappable.
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	private void views(View view, List<View> out) {
		if (!onScreen(view)) return;
		out.add(view);
		// A PinEntryView's children are not walked; it is handled as one field.
		if (view instanceof ViewGroup && !(view instanceof PinEntryView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private View find(String key) {
		List<View> all = new ArrayList<>();
		views(root(), all);
		// Id names win over texts. Among several views with the same key, the first in walk order
		// is chosen.
		for (View view : all) {
			if (key.equals(idName(view))) return view;
		}
		for (View view : all) {
			if (view instanceof TextView) {
				String text = ((TextView) view).getText().toString();
				// Text matches ignore case and may use only the first line. Calendar cells put the
				// day number first, so "tap 5" finds a cell reading "5" then "DS".
				if (text.equalsIgnoreCase(key) || text.split("\n")[0].equalsIgnoreCase(key)) return view;
			}
		}
		throw new IllegalArgumentException("no view " + key);
	}

	private void tap(String key) {
		View view = find(key);
		// A view inside a list row or grid cell is tapped as an item click on the nearest
		// AdapterView above it, with that row's position and id.
		for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
		view.performClick();
	}

	private void type(String arg) {
		String[] words = arg.split("\\s+", 2);
		Dialog dialog = dialog();
		View target = null;
		String text = arg;
		// With two or more words the first is tried as a view key. If no view matches, the whole
		// argument is the text, so a dialog field can take text with spaces.
		if (words.length > 1) {
			try {
				target = find(words[0]);
				text = words[1];
			} catch (IllegalArgumentException notAnId) {
				target = null;
			}
		}
		// Of several fields, the last EditText in walk order takes the text.
		if (target == null && dialog != null) {
			List<View> all = new ArrayList<>();
			views(root(), all);
			for (View view : all) {
				if (view instanceof EditText) target = view;
			}
		}
		if (target instanceof PinEntryView) ((PinEntryView) target).setText(text);
		else if (target instanceof EditText) ((EditText) target).setText(text);
		else throw new IllegalArgumentException("no field to type into");
	}

	private boolean matches(MenuItem item, String key) {
		String name = null;
		try {
			// Items without a resource entry throw, and then only the title can match.
			name = app.getResources().getResourceEntryName(item.getItemId());
		} catch (RuntimeException notAResource) {
			name = null;
		}
		return key.equals(name) || key.equalsIgnoreCase(String.valueOf(item.getTitle()));
	}

	private void menu(String key) {
		Activity activity = top();
		// The options menu is built afresh on each call, through onCreateOptionsMenu and
		// onPrepareOptionsMenu.
		Menu options = new RoboMenu(activity);
		activity.onCreateOptionsMenu(options);
		activity.onPrepareOptionsMenu(options);
		for (int i = 0; i < options.size(); i++) {
			if (matches(options.getItem(i), key)) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options.getItem(i));
				return;
			}
		}
		List<View> all = new ArrayList<>();
		views(activity.getWindow().getDecorView(), all);
		// Failing that, every long-clickable view on screen builds its context menu, and the first
		// matching item in walk order is chosen.
		for (View view : all) {
			if (!view.isLongClickable()) continue;
			ContextMenuBuilder context = new ContextMenuBuilder(activity);
			view.createContextMenu(context);
			for (int i = 0; i < context.size(); i++) {
				if (matches(context.getItem(i), key)) {
					activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, context.getItem(i));
					return;
				}
			}
		}
		throw new IllegalArgumentException("no menu item " + key);
	}

	private String describe(View view) {
		String text = null;
		if (view instanceof PinEntryView) {
			// Typed digits print as stars and the rest of four slots as underscores: two digits
			// give "PIN **__".
			text = "PIN " + "*".repeat(((PinEntryView) view).getText().length()) + "_".repeat(4 - ((PinEntryView) view).getText().length());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text = ((TextView) view).getText().toString().replace("\n", " | ");
			if (view instanceof Button) text = "[" + text + "]";
			if (view instanceof EditText) text = "{" + text + "}";
		} else if (view instanceof EditText) {
			text = "{}";
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			text = "(" + drawableName(((ImageView) view).getDrawable()) + ")";
		}
		// Only plain colour backgrounds are reported, and only on views with an id name, skipping
		// white and 0; opaque red would print as (#FFFF0000).
		int background = view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
		if (idName(view) != null && background != 0 && background != Color.WHITE) {
			text = (text == null ? "" : text + " ") + String.format("(#%08X)", background);
		}
		return text;
	}

	private String drawableName(Drawable drawable) {
		int id = shadowOf(drawable).getCreatedFromResId();
		// Drawables not created from a resource print as "image".
		return id > 0 ? app.getResources().getResourceEntryName(id) : "image";
	}

	/** The texts of a list row or grid cell, on one line. */
	private String cell(View view) {
		List<View> all = new ArrayList<>();
		views(view, all);
		StringBuilder text = new StringBuilder();
		for (View v : all) {
			String d = describe(v);
			if (d != null) text.append(text.length() > 0 ? " " : "").append(d);
		}
		return text.toString();
	}

	private void print(View view, StringBuilder out) {
		if (!onScreen(view)) return;
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			// Children are grouped in rows of getNumColumns, at least one, with cells joined by
			// "||"; a seven-column grid prints seven cells per line.
			int columns = view instanceof GridView ? Math.max(1, ((GridView) view).getNumColumns()) : 1;
			out.append("  ").append(idName(view) == null ? "list" : idName(view)).append(":\n");
			// Only the children the list has laid out are printed, not items scrolled out of view.
			for (int i = 0; i < list.getChildCount(); i += columns) {
				StringBuilder row = new StringBuilder();
				for (int j = i; j < Math.min(i + columns, list.getChildCount()); j++) {
					row.append(j > i ? " || " : "").append(cell(list.getChildAt(j)));
				}
				out.append("    ").append(row).append("\n");
			}
			// The rows already hold the texts of the children, so the list's subtree is not
			// printed again.
			return;
		}
		String text = describe(view);
		if (text != null) out.append("  ").append(idName(view) == null ? "-" : idName(view)).append(": ").append(text).append("\n");
		if (view instanceof ViewGroup && !(view instanceof PinEntryView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private void show() throws Exception {
		StringBuilder out = new StringBuilder();
		// Empty once the last activity has finished; nothing is drawn then.
		if (stack.isEmpty()) {
			System.out.println("(the app has closed)");
			return;
		}
		Activity activity = top();
		out.append("== ").append(activity.getClass().getSimpleName()).append(": ").append(activity.getTitle()).append("\n");
		print(activity.getWindow().getDecorView(), out);
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("-- dialog\n");
			print(dialog.getWindow().getDecorView(), out);
		}
		Toast toast = ShadowToast.getLatestToast();
		// Compared by identity, so the same toast is not printed again after every command.
		if (toast != null && toast != lastToast) {
			out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
			lastToast = toast;
		}
		View root = root();
		// Skipped until the window has been laid out with a size.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			// When a dialog is open only the dialog's window is drawn, since root picks it. The
			// NATIVE graphics mode draws real pixels.
			root.draw(new Canvas(bitmap));
			// Written under target/screens in the working directory, numbered in the order shown.
			File file = new File("target/screens", String.format("%02d.png", screenNumber++));
			file.getParentFile().mkdirs();
			try (FileOutputStream png = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			out.append("(screen: ").append(file.getPath()).append(")\n");
		}
		System.out.print(out);
		System.out.flush();
	}
}
