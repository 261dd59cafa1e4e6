// Stand-in for Android's ServiceWorkerController: Robolectric has no WebView provider, so
// getInstance() would throw; this one takes the client that Capacitor's Bridge sets and
// serves nothing, as no page runs service workers here.
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The controller returned here gives null settings and drops the client it is given, where Android
 * returns a settings object and uses the client.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerStandIn {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
