package adconfig;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the maker's ad-config server (update_hd.php), on 127.0.0.1: it answers every
 * update request with config.json beside it, stamped with the current time, and points the
 * app's Connection at itself through the system property adsystem.url. Its one device is in test
 * mode while setTestMode(true) holds, as the server's per-device switch puts a device.
 */
public final class AdConfigServer implements AutoCloseable
{
	public static final String PATH = "/UDS/update_hd.php";

	private final HttpServer server;
	private volatile String lastRequest = null;
	private volatile boolean testMode = false;

	private AdConfigServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, exchange -> {
			try(InputStream in = exchange.getRequestBody()){
				lastRequest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			byte[] reply = config().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, reply.length);
			try(OutputStream out = exchange.getResponseBody()){
				out.write(reply);
			}
		});
		server.start();
		System.setProperty("adsystem.url", "http://127.0.0.1:" + server.getAddress().getPort() + PATH);
	}

	public static AdConfigServer start() throws IOException
	{
		return new AdConfigServer();
	}

	/** The body of the last update request, or null before the first. */
	public String lastRequest()
	{
		return lastRequest;
	}

	/** Later replies carry TestMode, which puts the device in test mode, or leave it out. */
	public void setTestMode(boolean on)
	{
		testMode = on;
	}

	private String config() throws IOException
	{
		try(InputStream in = AdConfigServer.class.getResourceAsStream("config.json")){
			JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			config.put("Stamp", System.currentTimeMillis() / 1000);
			if(testMode) config.put("TestMode", 1);
			return config.toString();
		} catch (Exception e) {
			throw new IOException("config.json cannot be read", e);
		}
	}

	@Override
	public void close()
	{
		server.stop(0);
		System.clearProperty("adsystem.url");
	}
}
