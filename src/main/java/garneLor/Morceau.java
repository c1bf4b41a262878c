/*
 * Holds one chunk of text and whether it ends with a line break; both values are set at
 * construction and only read afterwards.
 */
package garneLor;

public class Morceau {
	
	private String texte = "";
	private boolean termineParSautDeligne= false;

	public Morceau(String texte ,     boolean termineParSautDeligne) {
		super();
		this.texte = texte;
		this.termineParSautDeligne= termineParSautDeligne; 
	}
		
	public String getTexte() {
		return this.texte;
	}

	public boolean isTermineParSautDeligne() {
		return this.termineParSautDeligne;
	}

}
