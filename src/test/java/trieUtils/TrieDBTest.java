/*
 * Tests TrieDB by writing a small FASTA file into a temporary folder, letting prepDB turn it into
 * the .trie and .index files, and opening a TrieDB on the trie file. The tests then check those
 * files, the hit records from GetAllLocations, and lookup of a protein by part of its name.
 */
package trieUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testSupport.TestIO;

public class TrieDBTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both output files go to the same temporary root; the test at 126 expects prepDB to write
	 * db.index beside db.trie.
	 */
	private TrieDB load(String... fasta) throws Exception {
		File f = TestIO.write(tmp.getRoot(), "db.fasta", fasta);
		String trie = new File(tmp.getRoot(), "db.trie").getPath();
		TrieDB.prepDB(f.getPath(), trie);
		return new TrieDB(trie);
	}

	/**
	 * Joins each hit's four fields (flanked peptide, protein number, offset in that protein,
	 * protein name) with spaces, ending each hit with ';'. A missing key gives a
	 * NullPointerException.
	 */
	private static String hits(Hashtable<String, ArrayList<Object[]>> locs, String pep) {
		StringBuilder sb = new StringBuilder();
		for (Object[] h : locs.get(pep))
			sb.append(h[0]).append(' ').append(h[1]).append(' ').append(h[2]).append(' ').append(h[3]).append(';');
		return sb.toString();
	}

	@Test
	public void prepDBWritesTrieAndIndex() throws Exception {
		// The line before the first '>' is expected to be dropped, and sequence lines uppercased
		// with spaces removed. The trailing '*' already typed must not be doubled.
		TrieDB db = load("ignored line", ">p1 first one", "mkp ep", "TIDER*", ">p2", "AAK");
		assertEquals("MKPEPTIDER*AAK*", TestIO.read(new File(tmp.getRoot(), "db.trie")));
		assertEquals("0\tp1 first one\n11\tp2\n", TestIO.read(new File(tmp.getRoot(), "db.index")));
		assertEquals(11, db.GetTriePos(1));
		assertEquals("AAK", db.getProteinSequence(1));
		assertNull(db.getProteinSequence(2));
	}

	@Test
	public void hitsCarryFlanksIdOffsetAndName() throws Exception {
		TrieDB db = load(">p1 one", "PEPTIDERVVPEPTIDER", ">p2 two", "KPEPTIDERK");
		// The list holds a null, a peptide that never occurs and a duplicate. The size check at
		// 141 expects only matched peptides as keys, each hit listed once.
		Hashtable<String, ArrayList<Object[]>> locs = db.GetAllLocations(new String[] {"PEPTIDER", null, "NOTHERE", "PEPTIDER"});
		assertEquals("-.PEPTIDER.V 0 0 p1 one;V.PEPTIDER.- 0 10 p1 one;K.PEPTIDER.K 1 1 p2 two;", hits(locs, "PEPTIDER"));
		assertEquals(1, locs.size());
		// no match across the end of one sequence and the start of the next
		assertFalse(db.GetAllLocations(new String[] {"ERKP", "DERK"}).containsKey("ERKP"));
	}

	@Test
	public void overlappingKeywordsMatchLikeAPlainScan() throws Exception {
		// The fixed seed keeps the random sequences and peptides the same on every run.
		Random r = new Random(7);
		String[] seqs = new String[4];
		String[] fasta = new String[8];
		for (int i = 0; i < seqs.length; i++) {
			StringBuilder s = new StringBuilder();
			for (int j = 0; j < 60; j++) s.append("AB".charAt(r.nextInt(2)));
			seqs[i] = s.toString();
			fasta[2 * i] = ">s" + i;
			fasta[2 * i + 1] = seqs[i];
		}
		TrieDB db = load(fasta);
		String[] peps = new String[200];
		for (int i = 0; i < peps.length; i++) {
			StringBuilder p = new StringBuilder();
			// Odd-numbered peptides may contain 'C', which never occurs in the sequences, so some
			// have no hits.
			for (int j = 0, n = 1 + r.nextInt(7); j < n; j++) p.append("ABC".charAt(r.nextInt(i % 2 == 0 ? 2 : 3)));
			peps[i] = p.toString();
		}
		Hashtable<String, ArrayList<Object[]>> locs = db.GetAllLocations(peps);
		for (String p : peps) {
			StringBuilder want = new StringBuilder();
			for (int i = 0; i < seqs.length; i++)
				for (int k = seqs[i].indexOf(p); k >= 0; k = seqs[i].indexOf(p, k + 1))
					want.append(k == 0 ? '-' : seqs[i].charAt(k - 1)).append('.').append(p).append('.')
						.append(k + p.length() == seqs[i].length() ? '-' : seqs[i].charAt(k + p.length()))
						.append(' ').append(i).append(' ').append(k).append(" s").append(i).append(';');
			assertEquals(p, want.toString(), locs.containsKey(p) ? hits(locs, p) : "");
		}
	}

	@Test
	public void proteinIdFromPartialPrefersFirstWord() throws Exception {
		// "tgt1" should choose protein 1, whose first word is exactly that, over protein 0, which
		// has it as a later word, and protein 2, which only begins with it.
		TrieDB db = load(">sp|P1|A like tgt1", "AA", ">tgt1 target", "CC", ">tgt10", "DD");
		assertEquals(1, db.getProteinIDFromPartial("tgt1"));
		assertEquals(2, db.getProteinIDFromPartial("gt10"));
		assertEquals(0, db.getProteinIDFromPartial("like"));
		assertEquals(-1, db.getProteinIDFromPartial("none"));
	}
}
