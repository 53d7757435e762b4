// Stand-in for the app's API and content server: starts it on 127.0.0.1:8765, serving
// stubs/server/data and keeping users in stubs/server/state (or the folders given as arguments).
package stubserver;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/server/data");
        Path state = Paths.get(args.length > 1 ? args[1] : "stubs/server/state");
        new StubServer(data, state, StubServer.PORT).start();
    }
}
