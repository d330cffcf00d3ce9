// Stand-in for the home_widget plugin's background receiver. The plugin runs a Dart callback in a
// headless Flutter engine here, which writes the widget's data anew; no Flutter engine runs on this
// machine, so the stand-in takes the broadcast and does nothing with it.
package es.antonborri.home_widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HomeWidgetBackgroundReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
