/*
 * Lets the user type a search string for a rabbi or topic search and opens SearchResultsBrowser
 * with it. onCreate reads SearchType, Language, Title and ShortFiles from the launching intent and
 * keeps them in fields. It then picks a layout by search type and by the app's Hebrew setting, and
 * wires up the custom title bar. A search starts either from the search button, through onClick,
 * or from the keyboard's search or Enter action. Both paths call performSearch, which copies the
 * stored extras and the form's current state into a new intent.
 */
package com.ixroto.kiosk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class GetSearchText extends Activity implements OnClickListener {

	private Boolean useHebrew = false;
	private String m_SearchType;
	private String m_LangString;
	private String m_Title;
	private Boolean m_ShortFiles;
	private MyApp myApp = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The launching intent must supply SearchType, because equalsIgnoreCase is called on it
		// without a null check.
		super.onCreate(savedInstanceState);
		 // Want a custom title
		boolean customTitleSupported = requestWindowFeature( Window.FEATURE_CUSTOM_TITLE);
		
		Intent infoIntent = getIntent();
        myApp = (MyApp)getApplicationContext();
        useHebrew = myApp.UseHebrew();
        m_SearchType = infoIntent.getStringExtra("SearchType");
        m_LangString = infoIntent.getStringExtra("Language");
        m_Title = infoIntent.getStringExtra("Title");
        m_ShortFiles = infoIntent.getBooleanExtra("ShortFiles", false);
        
        // Only "RABBI" (any case) selects the rabbi layouts; every other value falls through to
        // the topic layouts.
        if(m_SearchType.equalsIgnoreCase("RABBI"))
        {
        	setContentView(useHebrew ? R.layout.get_search_rabbi_text_layout_rtl : R.layout.get_search_rabbi_text_layout);
        }
        else
        {
        	setContentView(useHebrew ? R.layout.get_search_topic_text_layout_rtl : R.layout.get_search_topic_text_layout);
        }
  
        TextView label = (TextView)this.findViewById(R.id.label);
        // Alignment follows the app-wide right-justify preference, separately from the Hebrew
        // layout choice.
        label.setGravity(myApp.RightJustify() ? Gravity.RIGHT : Gravity.LEFT);
        
		if (customTitleSupported) {
            // This runs after setContentView, as the custom-title feature requested above
            // requires.
            getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.folder_browser_title );
			
			TextView titleText = (TextView)findViewById(R.id.title_text);
			if( titleText != null )
			{
				titleText.setText(m_Title);
			}
			
			Button closeButton = (Button)findViewById(R.id.back_button);
			if( closeButton != null )
			{
				closeButton.setOnClickListener(this);
				// The tag is what onClick dispatches on, so it must match the string tested there.
				closeButton.setTag("back");
			}
						
			Button videoButton = (Button)findViewById(R.id.video_button);
			if( videoButton != null )
			{
				// INVISIBLE keeps the button's space in the title layout while hiding it.
				videoButton.setVisibility(View.INVISIBLE);
			}
		}
			
        Button searchButton = (Button)this.findViewById(R.id.searchButton);
        searchButton.setTag("SEARCH");
        searchButton.setOnClickListener(this);

        EditText edtext = (EditText)this.findViewById(R.id.searchText);
        edtext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        
	        @Override
	        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
	            // IME_NULL covers the Enter key, so either key launches the search, and returning
	            // true consumes the event.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
	            	performSearch(textView);
	                return true;
	            }
	            return false;
	        }
        });
	}

	public void onClick(View v)
	{
		// Hides the soft keyboard before handling the click, so it does not remain over the next
		// screen.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		
		String tag = (String)v.getTag();
		if( tag == "back" )
		{
			finish();
		}
		else if ( tag == "SEARCH")
		{
			performSearch(v);
		}
	}
	
    /**
     * Reads the text and checkboxes at the moment of the call. The child title joins the current
     * title and the text; for example "Topics" plus "prayer" gives "Topics: prayer".
     */
    public void performSearch(View v)
    {
    	EditText searchText = (EditText)findViewById(R.id.searchText);
    	CheckBox exactCheckBox = (CheckBox)findViewById(R.id.exactSearch);
    	
		Intent intent = new Intent(v.getContext(), SearchResultsBrowser.class);
		intent.putExtra("SearchType", m_SearchType);
		intent.putExtra("Language", m_LangString);
		intent.putExtra("SearchText", searchText.getText().toString());
		intent.putExtra("ExactSearch", exactCheckBox.isChecked());
		intent.putExtra("Title", m_Title + ": " + searchText.getText().toString());
		intent.putExtra("ShortFiles", m_ShortFiles);
		// The includeFiles checkbox is read, and IncludeFiles sent, only for topic searches.
		if(m_SearchType.equalsIgnoreCase("TOPIC"))
		{
	        CheckBox includeCheckBox = (CheckBox)findViewById(R.id.includeFiles);
			intent.putExtra("IncludeFiles", includeCheckBox.isChecked());
		}
		this.startActivityForResult(intent, 0);
    }
    
    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
    	// A touch on the activity outside the views dismisses the keyboard, then normal touch
    	// handling continues.
    	InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    	
        return super.onTouchEvent(event);
        
    }
}
