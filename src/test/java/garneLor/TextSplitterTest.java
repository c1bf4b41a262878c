package garneLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextSplitterTest {

	@Test
	void decoupeEnMorceauxApresLaLimite(@TempDir Path dossier) throws Exception {
		Path fichier = dossier.resolve("texte.txt");
		// Limite 5 : 3 mots, trois lignes vides (0 mot), puis "d e" atteint 5 sans la dépasser ; "f" la dépasse.
		Files.writeString(fichier, "a b c\n\n\n\nd e\nf\ng h i j k l\n");

		List<String> morceaux = new TextSplitter(fichier.toString(), 5).getListMorceau().stream()
				.map(Morceau::getTexte).collect(Collectors.toList());

		// Le saut de ligne entre deux morceaux n'est dans aucun, et le dernier morceau, vide, est ajouté.
		assertEquals(List.of("a b c\n\n\n\nd e\nf", "g h i j k l", ""), morceaux);
		// Un fichier illisible (ici en Latin-1, pas en UTF-8) est une erreur, pas une liste vide.
		Path latin1 = Files.write(dossier.resolve("latin1.txt"), new byte[] { 'c', 'a', 'f', (byte) 0xE9 });
		assertThrows(UncheckedIOException.class, () -> new TextSplitter(latin1.toString(), 5));
	}
}
