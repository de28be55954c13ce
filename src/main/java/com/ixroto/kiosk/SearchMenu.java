/*
 * Shows the search menu, labels its six search buttons and short-shiurim checkbox in Hebrew or
 * English from the app setting, and starts the matching search screen on a click. Each view's tag
 * tells onClick what was pressed: "back" closes the screen, "SHORT" records the checkbox state,
 * and any other tag is passed on as the search type. The language toggles are read only at click
 * time and joined into one filter string. That string goes into the intent with the search type,
 * the short flag and the button's label as title. Topic and rabbi searches go to a text-entry
 * screen first, and the others go straight to the results list.
 */
package com.ixroto.kiosk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class SearchMenu extends Activity implements View.OnClickListener {
	private Boolean useHebrew = false;
	private Boolean shortFiles= false;
	private MyApp myApp = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Request a custom title bar */
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// The custom title is requested before this call because Android requires window features
		// to be requested before setContentView.
		setContentView(R.layout.search_menu);
		
		// The application object is cast to MyApp, which supplies the language setting read next.
		myApp = (MyApp)getApplicationContext();
		useHebrew = myApp.UseHebrew();
		
		Button topicButton = (Button) findViewById(R.id.topic);
		topicButton.setText(useHebrew ? "חיפוש נושאים" : "Topic Search");
		// The tag is the search type string that onClick forwards as the "SearchType" extra.
		topicButton.setTag("TOPIC");
		topicButton.setOnClickListener(this);

		Button rabbiButton = (Button) findViewById(R.id.rabbi);
		rabbiButton.setText(useHebrew ? "חיפוש רבנים" : "Rabbis Search");
		rabbiButton.setTag("RABBI");
		rabbiButton.setOnClickListener(this);

		Button dafYomiButton = (Button) findViewById(R.id.dafyomi);
		dafYomiButton.setText(useHebrew ? "הדף היומי" : "Daf HaYomi");
		dafYomiButton.setTag("DAFYOMI");
		dafYomiButton.setOnClickListener(this);
		
		Button parashaButton = (Button) findViewById(R.id.parasha);
		parashaButton.setText(useHebrew ? "פרשת השבוע" : "Parashat HaShavua");
		parashaButton.setTag("PARASHA");
		parashaButton.setOnClickListener(this);
		
		Button moadimButton = (Button) findViewById(R.id.moadim);
		moadimButton.setText(useHebrew ? "מועדי השנה" : "Moadim");
		moadimButton.setTag("MOADIM");
		moadimButton.setOnClickListener(this);
		
		Button hafetzHaimButton = (Button) findViewById(R.id.hh);
		hafetzHaimButton.setText(useHebrew ? "חפץ חיים היומי" : "Daily Hafetz Haim");
		hafetzHaimButton.setTag("HH");
		hafetzHaimButton.setOnClickListener(this);

		CheckBox chk = (CheckBox) findViewById(R.id.shortFiles);
		// If the layout has no such checkbox, shortFiles stays false and searches are never
		// shortened.
		if (chk!=null){
			chk.setText(useHebrew ? "שיעורים קצרים" : "Short Shiurim");
			chk.setTag("SHORT"); 
			chk.setOnClickListener(this);
		}
		
		// The title views exist only when the custom title was granted. Here the title bar's back
		// button closes the menu, and the video button is hidden.
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.folder_browser_title);
			
			TextView titleText = (TextView) findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(useHebrew ? "תפריט חיפוש" : "Search Menu");
			}
			
			Button backBtn = (Button)findViewById(R.id.back_button);
			if (backBtn != null) {
				backBtn.setOnClickListener(this);
				backBtn.setTag("back");
			}
			Button videoBtn = (Button)findViewById(R.id.video_button);
			if (videoBtn != null) {
				videoBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		final String tag = (String) view.getTag();
		// Tags are compared by reference. This matches because each tag was set from the same
		// string literal in onCreate.
		if (tag == "back") {
			finish();
			return;
		} else if (tag == "SHORT") {
			CheckBox chk = (CheckBox) findViewById(R.id.shortFiles);
			// The latest checkbox state is kept so that it is sent with the next search launch.
			shortFiles = chk.isChecked();
			if (shortFiles) {
				Toast.makeText(this, useHebrew ? "אופציה זו מחפשת רק שיעורים שאורכם עד 15 דקות בחיפוש נושאים, פרשת השבוע ומועדים" : "This option will search for shiurim of up to 15 minutes long, in the Topic, Parashat HaShavua and Moadim search", Toast.LENGTH_LONG).show();
			}
			return;
		}
		// The toggles are read on every click, so each search uses their current state.
		final ToggleButton toggleButtons[] = { (ToggleButton)findViewById(R.id.toggleHebrew),
												(ToggleButton)findViewById(R.id.toggleEnglish),
												(ToggleButton)findViewById(R.id.toggleYiddish),
												(ToggleButton)findViewById(R.id.toggleFranch),
												(ToggleButton)findViewById(R.id.toggleSpanish),
												(ToggleButton)findViewById(R.id.toggleOther) };
		
		String langString = "";
		int langCount = 0;
		// Checked toggles are joined by "|" in array order. For example, with only the first and
		// third checked, the result is their two tags joined by "|"; with none checked, the string
		// stays empty.
		for (int i = 0; i < toggleButtons.length; i++) {
			if (toggleButtons[i].isChecked()) {
				langCount++;
				if (langString.length() > 0) langString += "|";
				langString += toggleButtons[i].getTag();
			}
		}
		// When all six are checked, a single "ALL" is sent instead of the joined list.
		if (langCount == toggleButtons.length) langString = "ALL";

		final Intent intent;
		// Rabbi and topic searches need a search text, so they go to the entry screen first.
		if (tag == "RABBI" || tag == "TOPIC") {
			intent = new Intent(view.getContext(), GetSearchText.class);
		} else{
			intent = new Intent(view.getContext(), SearchResultsBrowser.class);
		}
		intent.putExtra("SearchType", tag);
		intent.putExtra("Language", langString);
		intent.putExtra("ShortFiles",shortFiles);
		// Only buttons reach here, because the checkbox and back clicks returned earlier. The
		// button's label becomes the next screen's title.
		intent.putExtra("Title",(String)((Button)view).getText());
		startActivityForResult(intent, 0);
	}
}
