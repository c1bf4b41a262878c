package garneLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GPTTranslatorTest {

	FauxServeur serveur;

	@BeforeEach
	void demarrer() throws IOException {
		serveur = new FauxServeur();
	}

	@AfterEach
	void arreter() {
		serveur.serveur.stop(0);
	}

	@Test
	void envoieLeMorceauEtRenvoieLaReponse() throws Exception {
		assertEquals("FR:Hello\nworld\n", new GPTTranslator("sk-cle").translateWithGPT("Hello\nworld"));

		JSONObject requete = serveur.requetes.get(0);
		assertEquals("gpt-4o", requete.getString("model"));
		assertEquals("Bearer sk-cle", serveur.autorisations.get(0));
		JSONArray messages = requete.getJSONArray("messages");
		assertEquals("system", messages.getJSONObject(0).getString("role"));
		assertEquals("user", messages.getJSONObject(1).getString("role"));
		assertEquals("Hello\nworld", messages.getJSONObject(1).getString("content"));
	}

	@Test
	void erreurDuServeurEtTexteVide() throws Exception {
		serveur.statut = 401;
		IOException erreur = assertThrows(IOException.class, () -> new GPTTranslator("k").translateWithGPT("Hello"));
		assertTrue(erreur.getMessage().contains("401"));

		assertEquals(" \n", new GPTTranslator("k").translateWithGPT(" \n"));
		assertEquals(1, serveur.requetes.size());
	}
}
