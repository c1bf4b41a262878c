package garneLor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serveur des tests sur 127.0.0.1, à la place de l'API chat-completions : il note chaque requête et
 * répond "FR:" + le texte de l'utilisateur + "\n", avec le statut choisi par le test.
 */
class FauxServeur {

	final HttpServer serveur;
	final List<JSONObject> requetes = new CopyOnWriteArrayList<>();
	final List<String> autorisations = new CopyOnWriteArrayList<>();
	volatile int statut = 200;
	// Si reprise est posée, chaque requête compte arrivee puis attend reprise avant de répondre
	volatile CountDownLatch arrivee;
	volatile CountDownLatch reprise;

	FauxServeur() throws IOException {
		serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		serveur.createContext("/v1/chat/completions", this::repondre);
		serveur.start();
		System.setProperty("openai.baseUrl", "http://127.0.0.1:" + serveur.getAddress().getPort() + "/v1");
	}

	private void repondre(HttpExchange echange) throws IOException {
		JSONObject requete = new JSONObject(new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		requetes.add(requete);
		autorisations.add(echange.getRequestHeaders().getFirst("Authorization"));
		CountDownLatch attente = reprise;
		if (attente != null) {
			arrivee.countDown();
			try {
				attente.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		String texte = requete.getJSONArray("messages").getJSONObject(1).getString("content");
		JSONObject message = new JSONObject().put("role", "assistant").put("content", "FR:" + texte + "\n");
		byte[] octets = new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("message", message)))
				.toString().getBytes(StandardCharsets.UTF_8);
		echange.sendResponseHeaders(statut, octets.length);
		try (OutputStream sortie = echange.getResponseBody()) {
			sortie.write(octets);
		}
	}
}
