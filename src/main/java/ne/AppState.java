package ne;

import android.app.Activity;
import android.net.Uri;

import com.solsanor.classes.Classes;

import app.esl.ApiClient;

/**
 * What ConnectionActivity reads: the screen in front and the server the app could not reach (the
 * configured API server, read when asked).
 */
public class AppState {

    public static Activity currentActivity;
    public static final Server connectionInfo = new Server();

    public static class Server {
        public String getHost() {
            return Uri.parse(new ApiClient().getBaseUrl(Classes.appContext)).getHost();
        }

        public int getPort() {
            return Uri.parse(new ApiClient().getBaseUrl(Classes.appContext)).getPort();
        }
    }
}
