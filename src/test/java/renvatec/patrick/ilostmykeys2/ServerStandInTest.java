package renvatec.patrick.ilostmykeys2;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.LockServer;

/** Starts the server stand-in of stubs/ on a free port, points the app at it and keeps what it prints. */
public abstract class ServerStandInTest {
    protected HttpServer server;
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void startServer() throws Exception {
        out = System.out;
        // Autoflush makes each printed line visible to lastCode at once.
        System.setOut(new PrintStream(printed, true));
        // Port 0 lets the system pick a free port, which is read back below.
        server = LockServer.start(0);
        String host = "127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("ilostmykeys.api", host);
        System.setProperty("ilostmykeys.main", host);
        // the app's AsyncTasks run their background work at once, their results on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // System.out is restored so later tests print normally.
        server.stop(0);
        System.setOut(out);
    }

    /** The confirmation code the stand-in last "sent" by SMS. */
    protected String lastCode() {
        String lines = printed.toString();
        // "code is " is 8 characters long. What follows on the last such line is the code, for
        // example "0427".
        return lines.substring(lines.lastIndexOf("code is ") + 8).trim();
    }
}
