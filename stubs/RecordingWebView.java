// Stand-in for the WebView's JavaScript engine: Robolectric's ShadowWebView keeps only the last
// script, so this one also records every reply the app sends to the page, in order.
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Scripts never run here, unlike on Android; each fromNative argument is kept, minus its final
 * character.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  private static final String PREFIX = "window.Capacitor.fromNative(";
  final List<String> replies = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    if (script.startsWith(PREFIX)) replies.add(script.substring(PREFIX.length(), script.length() - 1));
  }
}
