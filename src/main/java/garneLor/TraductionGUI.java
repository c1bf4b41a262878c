/*
 * Swing front end that batch-translates every .txt file of a chosen input folder and writes the
 * results into a chosen output folder. Folder paths and the key live in static fields set by
 * button handlers on the Swing thread, and choosing the input folder also refreshes the cost and
 * time estimate. Starting a run opens a modal progress dialog while a background thread splits
 * each file with TextSplitter, passes each chunk to GPTTranslator and saves the joined text. The
 * shared cancelFlag lets the dialog's cancel button stop that thread between chunks, writing the
 * current file's text so far as incomplete.
 */
package garneLor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TraductionGUI {

	/**
	 * Empty until a folder is chosen; the start button refuses to run while either path is empty.
	 */
	private static String inputPath = "";
	private static String outputPath = "";
	private static String apiKey = "";
	private static long estimatedTokens = 0;

	/**
	 * Set by the cancel button on the Swing thread and polled by the worker thread, hence atomic.
	 */
	private static final AtomicBoolean cancelFlag = new AtomicBoolean(false);

	/**
	 * Static so updateEstimates can rewrite them; they fall back to "??" when the estimate fails.
	 */
	private static JLabel costEstimateLabel = new JLabel("Coût estimé : ??");
	private static JLabel timeEstimateLabel = new JLabel("Temps estimé : ??");
	/**
	 * Static so showCancelledMessage can close the dialog of the current run.
	 */
	private static JDialog progressDialog;

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Traduction GPT-4o");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(650, 500);

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.setBorder(new EmptyBorder(20, 30, 20, 30));
			panel.setBackground(new Color(245, 245, 245));

			Font labelFont = new Font("SansSerif", Font.PLAIN, 14);

			JLabel inputLabel = new JLabel("Dossier d'entrée : (aucun dossier)");
			inputLabel.setFont(labelFont);
			JButton inputButton = new JButton("Choisir dossier d'entrée");
			inputButton.addActionListener(e -> {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					inputPath = chooser.getSelectedFile().getAbsolutePath();
					inputLabel.setText("Dossier d'entrée : " + inputPath);
					updateEstimates(panel);
				}
			});

			JLabel outputLabel = new JLabel("Dossier de sortie : (aucun dossier)");
			outputLabel.setFont(labelFont);
			JButton outputButton = new JButton("Choisir dossier de sortie");
			outputButton.addActionListener(e -> {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
					outputPath = chooser.getSelectedFile().getAbsolutePath();
					outputLabel.setText("Dossier de sortie : " + outputPath);
				}
			});

			JLabel keyLabel = new JLabel("Clé API : (non définie)");
			keyLabel.setFont(labelFont);
			JButton keyButton = new JButton("Définir la clé API");
			keyButton.addActionListener(e -> {
				// The dialog returns null when cancelled, which replaces any earlier key while the
				// label keeps its old text.
				apiKey = JOptionPane.showInputDialog("Entre ta clé API OpenAI :");
				if (apiKey != null && !apiKey.trim().isEmpty()) {
					// Shows at most the first 10 characters followed by an ellipsis.
					keyLabel.setText("Clé API : " + (apiKey.length() > 10 ? apiKey.substring(0, 10) + "..." : apiKey));
				}
			});

			costEstimateLabel.setFont(labelFont);
			timeEstimateLabel.setFont(labelFont);

			JButton startButton = new JButton("Démarrer la traduction");
			startButton.setFont(new Font("SansSerif", Font.BOLD, 14));
			startButton.setBackground(new Color(0, 120, 215));
			startButton.setForeground(Color.WHITE);
			startButton.addActionListener(e -> {
				// apiKey can be null after a cancelled key dialog, so it is checked for null
				// before isEmpty.
				if (inputPath.isEmpty() || outputPath.isEmpty() || apiKey == null || apiKey.isEmpty()) {
					JOptionPane.showMessageDialog(frame, "Tous les champs doivent être définis.", "Erreur",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Cleared before every run so a cancel from the previous run does not stop this
				// one.
				cancelFlag.set(false);
				startBatchTranslation(frame);
			});

			panel.add(Box.createVerticalStrut(10));
			panel.add(inputLabel);
			panel.add(inputButton);
			panel.add(Box.createVerticalStrut(10));
			panel.add(outputLabel);
			panel.add(outputButton);
			panel.add(Box.createVerticalStrut(10));
			panel.add(keyLabel);
			panel.add(keyButton);
			panel.add(Box.createVerticalStrut(20));
			panel.add(costEstimateLabel);
			panel.add(timeEstimateLabel);
			panel.add(Box.createVerticalStrut(20));
			panel.add(startButton);
			panel.add(Box.createVerticalStrut(20));

			addCreditInfoComponents(panel);

			frame.add(panel);
			frame.setVisible(true);
		});
	}

	/**
	 * Counts words in the folder's .txt files (Files.list is not recursive) and derives tokens,
	 * cost and time with integer division: 1500 words give 1500*1000/750 = 2000 tokens,
	 * 2000*0.02/1000 = 0.04 $ and 7*2000/500 = 28 s.
	 */
	private static void updateEstimates(JPanel panel) {
		try (Stream<Path> liste = Files.list(Paths.get(inputPath))) {
			List<Path> txtFiles = liste.filter(p -> p.toString().endsWith(".txt"))
					.collect(Collectors.toList());

			long totalWords = 0;
			for (Path file : txtFiles) {
				String content = Files.readString(file);
				totalWords += content.split("\\s+").length;
			}

			// 1 mot ≈ 1,33 token
			estimatedTokens = (totalWords * 1000) / 750;

			// Coût estimé (ajuste le prix selon la doc)
			double cost = (estimatedTokens * 0.02) / 1000.0;

			// Temps estimé (7s/500 tokens)
			long estimatedSeconds = (7 * estimatedTokens) / 500;

			// Format temps
			long hours = estimatedSeconds / 3600;
			// Splits the seconds into fields: 3725 s gives 1 h, 2 m and 5 s, shown as 1h 02m 05s.
			long minutes = (estimatedSeconds % 3600) / 60;
			long seconds = estimatedSeconds % 60;

			costEstimateLabel.setText(String.format("Coût estimé : %.4f $", cost));
			timeEstimateLabel.setText(String.format("Temps estimé : %dh %02dm %02ds", hours, minutes, seconds));

		} catch (Exception e) {
			// Any failure, such as an unreadable folder or a file that is not valid UTF-8, resets
			// both labels instead of showing a partial estimate.
			costEstimateLabel.setText("Coût estimé : ??");
			timeEstimateLabel.setText("Temps estimé : ??");
		}
	}

	/**
	 * Called from the start button on the Swing thread; it returns only once the worker's success,
	 * error or cancel path has disposed the dialog.
	 */
	public static void startBatchTranslation(JFrame parentFrame) {
		// Modal: setVisible(true) blocks until dispose, so the worker thread must be started
		// before it; the worker closes it through the Swing thread, thus only once it is shown.
		progressDialog = new JDialog(parentFrame, "Traduction en cours", true);
		JPanel dialogPanel = new JPanel(new BorderLayout());
		JLabel progressLabel = new JLabel("Initialisation...");
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(false);

		JButton cancelButton = new JButton("Annuler");
		// Only sets the flag; the worker sees it before the next file or chunk, so a chunk already
		// being translated still finishes.
		cancelButton.addActionListener(e -> cancelFlag.set(true));

		dialogPanel.add(progressLabel, BorderLayout.NORTH);
		dialogPanel.add(progressBar, BorderLayout.CENTER);
		dialogPanel.add(cancelButton, BorderLayout.SOUTH);

		progressDialog.add(dialogPanel);
		progressDialog.setSize(400, 120);
		progressDialog.setLocationRelativeTo(parentFrame);

		// Listing, splitting, translation and saving run off the Swing thread so the dialog stays
		// responsive; every UI change from here goes through invokeLater.
		new Thread(() -> {
			try (Stream<Path> liste = Files.list(Paths.get(inputPath))) {
				List<Path> txtFiles = liste.filter(p -> p.toString().endsWith(".txt"))
						.collect(Collectors.toList());

				// The bar counts whole files, not chunks.
				SwingUtilities.invokeLater(() -> progressBar.setMaximum(txtFiles.size()));
				int count = 0;

				for (Path filePath : txtFiles) {

					// Fresh for each file, so a cancel saves only the current file's translated
					// chunks; files finished earlier are already written.
					StringBuilder result = new StringBuilder();

					// No chunk of this file is translated yet, so the buffer is empty and
					// savePartialTranslation writes nothing here.
					if (cancelFlag.get()) {
						savePartialTranslation(filePath, result);
						showCancelledMessage();
						return;
					}

					SwingUtilities.invokeLater(() -> progressLabel.setText("Traduction : " + filePath.getFileName()));

					// Chunks close once their word count passes 500; an unreadable file throws
					// UncheckedIOException, which ends the whole batch in the catch below.
					TextSplitter splitter = new TextSplitter(filePath.toString(), 500);
					List<Morceau> morceaux = splitter.getListMorceau();
					GPTTranslator gpt = new GPTTranslator(apiKey);

					for (Morceau chunk : morceaux) {
						if (cancelFlag.get()) {
							savePartialTranslation(filePath, result);
							showCancelledMessage();
							return;
						}
						// Trailing line breaks of each reply are removed and one newline is added,
						// so chunks are joined by a single line break.
						String translated = removeTrailingNewline(gpt.translateWithGPT(chunk.getTexte()));
						result.append(translated).append("\n");
					}

					// Sauvegarde le fichier après traduction
					saveFullTranslation(filePath, result);

					count++;
					// Effectively final copy of count for the lambda.
					int fait = count;
					SwingUtilities.invokeLater(() -> progressBar.setValue(fait));
				}

				// Reached only when every file was processed without cancel or error.
				SwingUtilities.invokeLater(() -> {
					progressDialog.dispose();
					JOptionPane.showMessageDialog(parentFrame, "Traduction de tous les fichiers terminée !", "Succès",
							JOptionPane.INFORMATION_MESSAGE);
				});

			} catch (Exception ex) {
				// Any exception, including a failed save, skips the remaining files; files saved
				// before it stay on disk.
				ex.printStackTrace();
				SwingUtilities.invokeLater(() -> {
					progressDialog.dispose();
					JOptionPane.showMessageDialog(parentFrame, "Erreur pendant la traduction.", "Erreur",
							JOptionPane.ERROR_MESSAGE);
				});
			}
		}).start();

		progressDialog.setVisible(true);
	}
	/**
	 * Removes only line breaks at the end, keeping other trailing whitespace: "abc \r\n\n" becomes
	 * "abc ".
	 */
	public static String removeTrailingNewline(String text) {
	    if (text == null) {
	        return null;
	    }
	    // Supprime toutes les nouvelles lignes en fin de chaîne
	    return text.replaceAll("[\\r\\n]+$", "");
	}

	/**
	 * Writes "<name> - traduit en FR (incomplet).txt" into the output folder, overwriting any file
	 * of that name; write errors are only printed so the cancel message still appears.
	 */
	private static void savePartialTranslation(Path originalFile, StringBuilder result) {
		try {
			if (result.length() > 0) {
				String outputFileName = originalFile.getFileName().toString().replace(".txt",
						" - traduit en FR (incomplet).txt");
				Path outputFilePath = Paths.get(outputPath, outputFileName);
				// stripTrailing drops the newline added after the last chunk.
				Files.write(outputFilePath, result.toString().stripTrailing().getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the partial save it lets IOException propagate, so a failed write stops the batch
	 * with the error dialog.
	 */
	private static void saveFullTranslation(Path originalFile, StringBuilder result) throws IOException {
		if (result.length() > 0) {
			// replace changes every ".txt" in the name: "notes.txt" becomes "notes - traduit en
			// FR.txt"; an empty result writes no file.
			String outputFileName = originalFile.getFileName().toString().replace(".txt", " - traduit en FR.txt");
			Path outputFilePath = Paths.get(outputPath, outputFileName);
			Files.write(outputFilePath, result.toString().stripTrailing().getBytes());
		}
	}

	/**
	 * Called from the worker thread, so closing the dialog and showing the message are posted to
	 * the Swing thread; the dispose lets setVisible in startBatchTranslation return.
	 */
	private static void showCancelledMessage() {
		SwingUtilities.invokeLater(() -> {
			progressDialog.dispose();
			JOptionPane.showMessageDialog(null, "Traduction annulée. Fichier partiel sauvegardé.", "Info",
					JOptionPane.INFORMATION_MESSAGE);
		});
	}

	/**
	 * The button opens the account usage page in the default browser; a browse failure or bad URI
	 * shows an error dialog instead.
	 */
	public static void addCreditInfoComponents(JPanel panel) {
		JButton creditButton = new JButton("Vérifier les crédits OpenAI");
		creditButton.setFont(new Font("SansSerif", Font.PLAIN, 13));
		creditButton.addActionListener(e -> {
			try {
				Desktop.getDesktop().browse(new URI("https://platform.openai.com/account/usage"));
			} catch (IOException | URISyntaxException ex) {
				JOptionPane.showMessageDialog(null, "Impossible d'ouvrir le navigateur.", "Erreur",
						JOptionPane.ERROR_MESSAGE);
			}
		});
		panel.add(creditButton);
	}
}
