/*
 * Checks the edition-specific rules for which engine input and output files count as interesting,
 * which of them are text, which name marks an error file, and whether a file on disk opens as
 * text. Both tests call only static methods of InterestingIOFiles, passing an edition and a name
 * or a file.
 */
package com.welvitix.procedure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welvitix.Edition;

class InterestingIOFilesTest {

	@Test
	void editionsListTheirOwnFiles() {
		// The same name can be interesting in one edition and not in another: gamess.log is listed
		// for JP but not for EU.
		assertTrue(InterestingIOFiles.isInterestingIOFile(Edition.JP, "gamess.log"));
		assertFalse(InterestingIOFiles.isInterestingIOFile(Edition.EU, "gamess.log"));
		assertTrue(InterestingIOFiles.isInterestingIOFile(Edition.EU, "stdout.txt"));
		assertTrue(InterestingIOFiles.isInterestingIOFile(Edition.EU, "run1.trj"));
		assertTrue(InterestingIOFiles.isInterestingIOFile(Edition.JP, "water.sim"));
		assertFalse(InterestingIOFiles.isInterestingIOFile(Edition.EU, "water.sim"));
		assertTrue(InterestingIOFiles.isInterestingIOFile(Edition.EU, "ph.in"));
		assertFalse(InterestingIOFiles.isInterestingIOFile(Edition.EU, "other.in"));
		// A file can be interesting without being text, as water.sim is for JP.
		assertFalse(InterestingIOFiles.isInterestingTextIOFile(Edition.JP, "water.sim"));
		assertTrue(InterestingIOFiles.isInterestingTextIOFile(Edition.JP, "MO-G.out"));
		assertEquals("MO-G.out", InterestingIOFiles.getSCIGRESSIOName("MO-G Output"));
		assertTrue(InterestingIOFiles.isErrorFile("stderr.txt"));
	}

	@Test
	void onlyExistingTextFilesOpenAsText(@TempDir File dir) throws Exception {
		File log = new File(dir, "run.log");
		// A file that does not exist yet never opens as text, whatever its name.
		assertFalse(InterestingIOFiles.shouldOpenAsText(Edition.EU, log));
		Files.writeString(log.toPath(), "done");
		assertTrue(InterestingIOFiles.shouldOpenAsText(Edition.EU, log));
		File band = new File(dir, "x.bands.gnu");
		Files.writeString(band.toPath(), "1 2");
		// A file ending in .bands.gnu stays out of the text view even when it exists and holds
		// text.
		assertFalse(InterestingIOFiles.shouldOpenAsText(Edition.EU, band));
	}
}
