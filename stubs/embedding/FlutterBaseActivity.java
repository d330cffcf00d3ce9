// Stand-in for Flutter's activity (the Flutter engine and its Dart screens are a host that this
// machine lacks). Like Flutter's, it calls configureFlutterEngine from onCreate, so the subclass
// can make its channels there.
package embedding;

import android.app.Activity;
import android.os.Bundle;

public class FlutterBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine();
    }

    /** Where the subclass joins the Flutter side: nothing here. */
    public void configureFlutterEngine() {
    }

}
