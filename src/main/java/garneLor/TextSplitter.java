package garneLor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class TextSplitter {

	List<Morceau> listMorceau = new ArrayList<>();
	String filePath = "";
	int wordsPerChunk = 10000; // Nombre maximum de mots par partie, à ajuster selon les besoins

	/**
	 * a partir du chemin d'un fichier, décompose ce fichier en morceau (objet Morceau) d'environ wordsPerChunk maximum ( les morceaux se termine au plus près de la ligne  contenant wordsPerChunk);
	 * @param inputFilePath : chemin du fichier à traiter
	 * @param pwordsPerChunk : nb de mot max 
	 */
	public TextSplitter(String inputFilePath, int pwordsPerChunk) {
		filePath = inputFilePath;
		wordsPerChunk = pwordsPerChunk; // Le nombre de mots souhaité par partie
		// A file that cannot be read (missing, not UTF-8) throws, so the caller reports the error
		// instead of skipping the file.
		try {
			this.listMorceau = splitTextIntoChunks(); // Appel de la méthode pour diviser le texte
		} catch (IOException e) {
			throw new UncheckedIOException(e); // Gérer l'exception si le fichier n'est pas trouvé ou non lisible
		}
	}

	/**
	 * Méthode pour diviser le texte en parties.
	 * 
	 * @return une liste de morceaux de texte.
	 * @throws IOException
	 */
	private List<Morceau> splitTextIntoChunks() throws IOException {

		List<Morceau> chunks = new ArrayList<>();
		String content = Files.readString(Paths.get(filePath));

		// Splits on "\n" only, so a "\r" from CRLF files stays at the end of each line; trailing
		// empty lines are dropped by split.
		String[] lines = content.split("\n");

		// pour recréer les chunck on suit le nb de mots en ec
		int nbmotEC = 0;
		StringBuilder texteEc = new StringBuilder();

		for (String line : lines) {

			String[] words = line.trim().split("\\s+");
			int lineWordCount = words.length;
			texteEc.append(line);

			// Splitting a blank line still gives one empty element, so its count of 1 is forced to
			// 0.
			if (line.trim().isEmpty()) {
				lineWordCount = 0;
			} 
			
			
			nbmotEC += lineWordCount;

			// A piece closes only after the count goes past the limit, so it can be larger: with
			// 500, lines of 300 and 300 words make one piece of 600.
			if (nbmotEC > this.wordsPerChunk ) { // supérieur à
				chunks.add(new Morceau(texteEc.toString(), true));

				nbmotEC = 0;
				// The closing line got no "\n" appended, so the break between pieces is not in
				// either text.
				texteEc = new StringBuilder();

			} else {
				texteEc.append("\n");
			}
		}

		// Always added, even when empty, e.g. when the last line just closed a piece.
		chunks.add(new Morceau(texteEc.toString(), true));

		return chunks;
	}

	/**
	 * récupére une sous chaîne de caractère
	 * 
	 * @param words
	 * @param posPremierMot
	 * @param posDernierMot
	 * @return
	 */
	private String recomposePhrase(String[] words, int posPremierMot, int posDernierMot) {
		StringBuilder retour = new StringBuilder();
		for (int i = posPremierMot; i <= posDernierMot && i < words.length; i++) {
			retour.append(" ").append(words[i]);
		}
		return retour.toString();
	}

	public List<Morceau> getListMorceau() {
		return listMorceau;
	}

}
