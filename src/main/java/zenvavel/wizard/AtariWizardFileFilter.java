/*
 * Swing file-chooser filter that shows all directories, plus files ending in .xex, .com, .obj or
 * .cas in any letter case.
 */
package zenvavel.wizard;

import java.io.File;

public class AtariWizardFileFilter extends javax.swing.filechooser.FileFilter {
	@Override
	public boolean accept(File f) {
		// Non-files pass, so folders stay visible for browsing.
		if (f.isFile()) {
			final String file = f.getName().toLowerCase();
			if (file.endsWith(".xex") || file.endsWith(".com") || file.endsWith(".obj") || file.endsWith(".cas")) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	public String getDescription() {
		return "Atari files (.xex,.com,.obj,.cas)";
	}
}
