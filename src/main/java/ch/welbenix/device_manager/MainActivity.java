package ch.welbenix.device_manager;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

@Override
protected void onCreate(Bundle savedInstanceState) {
    // Passes the saved state on so Android can restore it.
    super.onCreate(savedInstanceState);
}

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // Must match the name registered in JavaScript exactly, or no component is rendered.
    return "device_manager_mobile";
  }

}
