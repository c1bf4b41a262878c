package garneLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mène la fenêtre comme un utilisateur. Les champs de TraductionGUI sont statiques : les tests se
 * suivent dans l'ordre, chacun partant de ce que le précédent a choisi.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TraductionGUITest {

	@TempDir
	static Path dossier;
	static Path entree, sortie, entreeLong;
	static FauxServeur serveur;
	// Trois lignes de 1200 mots : chacune dépasse 500 et fait un morceau
	static final String L1 = String.join(" ", Collections.nCopies(1200, "un"));
	static final String L2 = String.join(" ", Collections.nCopies(1200, "deux"));
	static final String L3 = String.join(" ", Collections.nCopies(1200, "trois"));

	@BeforeAll
	static void ouvrirLaFenetre() throws Exception {
		Locale.setDefault(Locale.ROOT);
		serveur = new FauxServeur();
		entree = Files.createDirectory(dossier.resolve("entree"));
		sortie = Files.createDirectory(dossier.resolve("sortie"));
		entreeLong = Files.createDirectory(dossier.resolve("long"));
		String texteLong = L1 + "\n" + L2 + "\n" + L3 + "\n";
		Files.writeString(entree.resolve("long.txt"), texteLong);
		Files.writeString(entreeLong.resolve("long.txt"), texteLong);
		Files.writeString(entree.resolve("court.txt"), "Bonjour\n");
		Files.writeString(entree.resolve("notes.md"), "pas compté ".repeat(5000));
		TraductionGUI.main(new String[0]);
	}

	@Test
	@Order(1)
	void choisirLeDossierDEntreeAfficheLesEstimations() throws Exception {
		cliquer("Choisir dossier d'entrée");
		choisirDossier(entree);
		// 3601 mots -> 4801 jetons -> 0,09602 $ et 67 s
		attendre(() -> trouver(JLabel.class, l -> "Coût estimé : 0.0960 $".equals(l.getText())));
		attendre(() -> trouver(JLabel.class, l -> "Temps estimé : 0h 01m 07s".equals(l.getText())));
	}

	@Test
	@Order(2)
	void refuseDeDemarrerSansCle() throws Exception {
		cliquer("Choisir dossier de sortie");
		choisirDossier(sortie);
		cliquer("Démarrer la traduction");
		assertEquals("Tous les champs doivent être définis.", messageAffiche());
		assertEquals(Set.of(), fichiers(sortie));
		assertTrue(serveur.requetes.isEmpty());
	}

	@Test
	@Order(3)
	void traduitToutLeDossier() throws Exception {
		cliquer("Définir la clé API");
		JTextField champ = attendre(() -> trouver(JTextField.class, c -> true));
		SwingUtilities.invokeAndWait(() -> champ.setText("sk-0123456789abcdef"));
		cliquer("OK");
		attendre(() -> trouver(JLabel.class, l -> "Clé API : sk-0123456...".equals(l.getText())));
		cliquer("Démarrer la traduction");
		assertEquals("Traduction de tous les fichiers terminée !", messageAffiche());
		assertEquals(Set.of("long - traduit en FR.txt", "court - traduit en FR.txt"), fichiers(sortie));
		assertEquals("FR:" + L1 + "\nFR:" + L2 + "\nFR:" + L3, Files.readString(sortie.resolve("long - traduit en FR.txt")));
		assertEquals("FR:Bonjour", Files.readString(sortie.resolve("court - traduit en FR.txt")));
		assertEquals("Bearer sk-0123456789abcdef", serveur.autorisations.get(0));
	}

	@Test
	@Order(4)
	void annulerSauveLeFichierPartiel() throws Exception {
		cliquer("Choisir dossier d'entrée");
		choisirDossier(entreeLong);
		Files.delete(sortie.resolve("long - traduit en FR.txt"));
		serveur.arrivee = new CountDownLatch(1);
		serveur.reprise = new CountDownLatch(1);
		cliquer("Démarrer la traduction");
		// Le premier morceau est retenu par le serveur jusqu'à ce qu'Annuler soit pressé
		assertTrue(serveur.arrivee.await(10, TimeUnit.SECONDS));
		cliquer("Annuler");
		// Attend que le clic sur Annuler, mis en file, soit passé avant de relâcher le serveur
		SwingUtilities.invokeAndWait(() -> {
		});
		serveur.reprise.countDown();
		assertEquals("Traduction annulée. Fichier partiel sauvegardé.", messageAffiche());
		assertEquals(Set.of("long - traduit en FR (incomplet).txt", "court - traduit en FR.txt"), fichiers(sortie));
		assertEquals("FR:" + L1, Files.readString(sortie.resolve("long - traduit en FR (incomplet).txt")));
		serveur.reprise = null;
	}

	@Test
	@Order(5)
	void signaleUneErreurDuServeur() throws Exception {
		serveur.statut = 500;
		cliquer("Démarrer la traduction");
		assertEquals("Erreur pendant la traduction.", messageAffiche());
	}

	static Set<String> fichiers(Path dossier) throws Exception {
		try (var liste = Files.list(dossier)) {
			return liste.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	static void cliquer(String texte) throws Exception {
		AbstractButton bouton = attendre(() -> trouver(AbstractButton.class, b -> texte.equals(b.getText())));
		// Plus tard : le clic peut ouvrir une fenêtre modale
		SwingUtilities.invokeLater(bouton::doClick);
	}

	static void choisirDossier(Path choix) throws Exception {
		JFileChooser selecteur = attendre(() -> trouver(JFileChooser.class, c -> true));
		SwingUtilities.invokeAndWait(() -> {
			selecteur.setSelectedFile(choix.toFile());
			selecteur.approveSelection();
		});
	}

	/** Attend le message affiché, le renvoie et ferme sa fenêtre. */
	static String messageAffiche() throws Exception {
		JOptionPane message = attendre(() -> trouver(JOptionPane.class, c -> true));
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
		return (String) message.getMessage();
	}

	static <T> T attendre(Supplier<T> recherche) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			T trouve = recherche.get();
			if (trouve != null) {
				return trouve;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Rien trouvé dans les fenêtres ouvertes");
	}

	static <T extends Component> T trouver(Class<T> type, Predicate<T> filtre) {
		for (Window fenetre : Window.getWindows()) {
			T trouve = fenetre.isShowing() ? chercher(fenetre, type, filtre) : null;
			if (trouve != null) {
				return trouve;
			}
		}
		return null;
	}

	static <T extends Component> T chercher(Component composant, Class<T> type, Predicate<T> filtre) {
		if (type.isInstance(composant) && filtre.test(type.cast(composant))) {
			return type.cast(composant);
		}
		if (composant instanceof Container) {
			for (Component enfant : ((Container) composant).getComponents()) {
				T trouve = chercher(enfant, type, filtre);
				if (trouve != null) {
					return trouve;
				}
			}
		}
		return null;
	}
}
