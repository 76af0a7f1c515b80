/*
 * A static screen of four buttons, each launching an outside activity through an Intent: the phone
 * dialer with a fixed number, a browser on two fixed web addresses, and a browser on an address
 * read from string resources. It keeps no state and loads nothing, so it needs no saved instance
 * data.
 */
package veltato.bashgid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SettingsFragment extends Fragment {
	
	public SettingsFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_page, container, false);
		
		Button callSupportButton = (Button) rootView.findViewById(R.id.callSupportButton);
		callSupportButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String uri = "tel:+70000000000" ;
				// ACTION_DIAL only opens the dialer with the number filled in. It does not place
				// the call, so no call permission is required.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				// Started through the MainActivity instance, whereas the other buttons use the
				// fragment's own startActivity. Both reach the same activity when the fragment is
				// attached.
				MainActivity.getInstance().startActivity(intent);
			}
		});
		
		Button visitKitapButton = (Button) rootView.findViewById(R.id.visitKitapButton);
		visitKitapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW); 
                i.setData(Uri.parse("http://publisher.example/")); 
                startActivity(i);
			}
		});
		
		Button visitDeveloperButton = (Button) rootView.findViewById(R.id.visitDeveloperButton);
		visitDeveloperButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW); 
                i.setData(Uri.parse("http://developer.example/")); 
                startActivity(i);
			}
		});
		
		Button visitTranslatorButton = (Button) rootView.findViewById(R.id.visitTranslatorButton);
		visitTranslatorButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read from resources at click time, so the address follows whichever resource set
				// is active, including a locale-specific one.
				String link = getResources().getString(R.string.littlefoxlilia_link);
				
				Intent i = new Intent(Intent.ACTION_VIEW); 
                i.setData(Uri.parse(link)); 
                startActivity(i);
			}
		});

		return rootView;
	}
}
