/*
 * Base activity that carries one integer, savedIndex, across recreation by writing it under the
 * bundle key "ci" and reading it back in onCreate; onCommand is an empty hook for subclasses.
 */
package ch.welvitix.speecher.host;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class BaseActivity extends Activity {
  public int savedIndex;
	public Context hostContext;
	public BaseActivity self;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		if (savedInstanceState != null) { 
			// With no saved bundle, savedIndex keeps its default of 0.
			savedIndex = savedInstanceState.getInt("ci");
		}
		
	
		hostContext = this;
		self = this;
	}
	
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("ci", savedIndex);
    }
    
	public void onCommand(String command, int index) {
        
		
	}
	
	static public int instances = 0;

		
}
