// Stands in for the Flutter embedding's FlutterActivity: an Activity that creates the messenger
// through which the UI side reaches the platform channels.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class FlutterActivityBase extends Activity {
    public BinaryMessenger messenger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No Flutter engine or Dart runs here.
        messenger = new BinaryMessenger();
    }
}
