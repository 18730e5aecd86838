/*
 * This test starts the app and waits only until the login page exists. It then prints the tab
 * labels, the current tab and every visible text of that tab, and saves a drawing of the window as
 * a PNG under target/. If poteo.login holds a colon, it logs in with those details, prints counts
 * of what the account loaded, and prints and saves the screen again.
 */
package com.zalnovel.poteo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the backend stand-in and PoteoActivity, prints what the
 * screen shows and writes target/poteo-start.png. With -Dpoteo.login=email:password it then logs
 * in through the login page, prints the profile page and writes target/poteo-login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		PoteoActivity poteo = PoteoHost.start();
		PoteoProfileActivity profile = (PoteoProfileActivity) poteo.getLocalActivityManager().getActivity("profile");
		// This waits for the login field to exist, not for the start's own login attempt to end,
		// so the first screenshot may show that dialog.
		PoteoHost.waitFor(() -> profile.findViewById(R.id.login_email_edit) != null);
		show(poteo, "poteo-start.png");

		String login = System.getProperty("poteo.login");
		if (login != null && login.contains(":")) {
			PoteoHost.logIn(poteo, login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
			System.out.println("Logged in as " + UserData.getEmail() + ": " + PoteoActivity.poteoVenues.size() + " venues, "
					+ PoteoActivity.poteoBonuses.size() + " bonus cards, " + PoteoActivity.poteoOffers.size() + " offers");
			show(poteo, "poteo-login.png");
		}
	}

	private static void show(PoteoActivity poteo, String png) throws Exception {
		TabWidget tabs = poteo.getTabWidget();
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++)
			labels.append(i == 0 ? "" : " | ").append(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
		System.out.println("Tabs: " + labels);
		System.out.println("Current tab: " + poteo.getTabHost().getCurrentTabTag());
		System.out.println("Screen:");
		printTexts(poteo.getTabHost().getCurrentView(), "  ");

		View root = poteo.getWindow().getDecorView();
		// The window is measured and laid out at an exact 480 by 800 to match the bitmap. Under
		// the native graphics mode, draw() fills it with real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/" + png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/" + png);
	}

	private static void printTexts(View view, String indent) {
		if (view == null || !view.isShown())
			return;
		if (view instanceof EditText)
			System.out.println(indent + "[" + ((EditText) view).getText() + "|" + ((EditText) view).getHint() + "]");
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		// The text of a view is printed before its children, all at the same indent, so the output
		// follows the order of the layout.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), indent);
	}
}
