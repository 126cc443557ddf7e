// Stand-in for the app's access-code web service, which can't be had here. The access check stays
// in force: every request is refused with 403 Forbidden. Run: java stubs/RefusingWebService.java PORT
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class RefusingWebService {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println("refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }
}
