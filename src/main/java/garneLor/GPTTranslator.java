package garneLor;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Traduit un morceau de texte en français par l'API chat-completions d'OpenAI (modèle gpt-4o).
 */
public class GPTTranslator {

	private static final String CONSIGNE = "Traduis en français le texte de l'utilisateur. Garde ses sauts de ligne. "
			+ "Réponds uniquement par la traduction.";

	private final String apiKey;
	// Adresse de l'API, changée par -Dopenai.baseUrl=... pour viser un autre serveur
	private final String baseUrl = System.getProperty("openai.baseUrl", "https://api.openai.com/v1");
	private final HttpClient client = HttpClient.newHttpClient();

	public GPTTranslator(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * Envoie le texte au modèle et renvoie sa traduction.
	 * 
	 * @param texte : le morceau à traduire
	 * @return le contenu de la réponse du modèle
	 * @throws IOException si le serveur ne répond pas 200
	 */
	public String translateWithGPT(String texte) throws IOException, InterruptedException {
		// Le dernier morceau du découpage peut être vide : rien à envoyer
		if (texte.isBlank()) {
			return texte;
		}

		JSONArray messages = new JSONArray()
				.put(new JSONObject().put("role", "system").put("content", CONSIGNE))
				.put(new JSONObject().put("role", "user").put("content", texte));
		JSONObject corps = new JSONObject().put("model", "gpt-4o").put("messages", messages);

		HttpRequest requete = HttpRequest.newBuilder(URI.create(baseUrl + "/chat/completions"))
				.header("Authorization", "Bearer " + apiKey)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(corps.toString()))
				.build();
		HttpResponse<String> reponse = client.send(requete, HttpResponse.BodyHandlers.ofString());

		if (reponse.statusCode() != 200) {
			throw new IOException("Réponse " + reponse.statusCode() + " de l'API : " + reponse.body());
		}
		return new JSONObject(reponse.body()).getJSONArray("choices").getJSONObject(0).getJSONObject("message")
				.getString("content");
	}
}
