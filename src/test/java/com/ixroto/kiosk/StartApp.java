package com.ixroto.kiosk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches MainMenu under Robolectric with the lesson-server
 * stand-in running, prints what the screen shows, then switches it to Hebrew from the options
 * menu. Not a test (surefire's default includes leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		StandIn.start();
		MainMenu mainMenu = Robolectric.buildActivity(MainMenu.class).setup().get();
		MyApp myApp = (MyApp) mainMenu.getApplication();
		System.out.println("MainMenu: " + mainMenu.getTitle());
		print(mainMenu.getWindow().getDecorView(), "  ");
		System.out.println("Catalog database open: " + myApp.DataBaseIsOpen());
		System.out.println("Options menu -> Language: Hebrew");
		shadowOf(mainMenu).clickMenuItem(1);
		System.out.println("MainMenu: " + mainMenu.getTitle());
		print(mainMenu.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent)
	{
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
