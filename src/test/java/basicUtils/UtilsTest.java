package basicUtils;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of Utils that the location jobs rest on. */
public class UtilsTest {

	@Test
	public void spliceInfoCutsIntronsInTranscriptOrderWithFrames() {
		// exons [100,110) and [200,220): the second segment finishes a codon with 2 bases first
		assertArrayEquals(new int[][] {{100, 110, 1}, {200, 220, 1}}, Utils.GetSpliceInfo("111-200", 1, 100, 220));
		assertArrayEquals(new int[][] {{200, 220, 0}, {100, 110, 0}}, Utils.GetSpliceInfo("199-110", 0, 100, 220));
		assertArrayEquals(new int[][] {{10, 20, 1}, {30, 40, 2}, {50, 60, 0}}, Utils.GetSpliceInfo("21-30;41-50", 1, 10, 60));
		assertArrayEquals(new int[][] {{30, 54, 0}}, Utils.GetSpliceInfo("", 1, 30, 54));
	}
}
