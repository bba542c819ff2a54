/*
 * Starts the real application once, with user.home pointed at a temporary directory, and then
 * drives its Swing GUI the way a user would, in the fixed order 1 to 5. Each test finds components
 * by searching every showing window, and it clicks or sets them on the event thread. The tests
 * share the running application, the directory and the file list, so each test relies on the ones
 * before it: test 1 saves the 22050 Hz rate that test 2 checks, test 3 adds a.xex again after test
 * 2 did, and test 4 first clears that list.
 */
package zenvavel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import zenvavel.config.ConfigDialog;
import zenvavel.generator.TapeImageGenerator;
import zenvavel.plugin.BinaryFilePlugin;
import zenvavel.project.ProjectItem;

/** The GUI start driven as a user would; needs a display (xvfb-run). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZenvavelTest {

    /**
     * Serves both as user.home and as the folder for every input and output, so preferences files
     * and generated files can be read back from here.
     */
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("zenvavel");
        // This is set before main runs, so the application reads and writes its .zenvavel folder
        // inside the temporary directory.
        System.setProperty("user.home", dir.toString());
        Zenvavel.main(new String[0]);
        // Polls until the instance has its frame and that frame is showing, so later searches find
        // the main window.
        waitFor(() -> Zenvavel.getInstance().getDlm() != null && Zenvavel.getInstance().getDlm().frmZenvavel.isShowing());
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 120000 ms. After the deadline, assertTrue fails the test
        // instead of waiting for ever.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /**
     * collect adds a component only on the match that ends the search. A failed poll leaves found
     * empty, so when waitFor returns, found holds that single match.
     */
    static <T extends Component> T find(Class<T> type, Predicate<T> p) throws Exception {
        ArrayList<T> found = new ArrayList<T>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && collect(w, type, p, found)) {
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /**
     * Searches depth-first and stops at the first match; the children of a matching component are
     * not searched.
     */
    static <T extends Component> boolean collect(Component c, Class<T> type, Predicate<T> p, ArrayList<T> found) {
        if (type.isInstance(c) && p.test(type.cast(c))) {
            found.add(type.cast(c));
            return true;
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                if (collect(k, type, p, found)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void click(String text) throws Exception {
        // Only enabled buttons match, so a click also waits until its button becomes enabled.
        JButton b = find(JButton.class, x -> text.equals(x.getText()) && x.isEnabled());
        // invokeLater leaves the test thread free to find and close a modal dialog that the click
        // opens. invokeAndWait would block until that dialog closed.
        SwingUtilities.invokeLater(b::doClick);
    }

    static void addFiles(Path... files) throws Exception {
        click("Add files...");
        JFileChooser fc = find(JFileChooser.class, x -> true);
        File[] fs = new File[files.length];
        for (int i = 0; i < files.length; i++) {
            fs[i] = files[i].toFile();
        }
        // Like a user who picks "All Files"; the chooser keeps only the files that its list shows,
        // and it fills the list in the background.
        SwingUtilities.invokeAndWait(() -> fc.setFileFilter(fc.getAcceptAllFileFilter()));
        // The HashSet is rebuilt on each poll, and the search ends only when the chooser's own
        // list shows every requested file.
        find(JList.class, l -> {
            HashSet<Object> shown = new HashSet<Object>();
            for (int i = 0; i < l.getModel().getSize(); i++) {
                shown.add(l.getModel().getElementAt(i));
            }
            return SwingUtilities.isDescendingFrom(l, fc) && shown.containsAll(Arrays.asList(fs));
        });
        SwingUtilities.invokeAndWait(() -> {
            // Selecting and approving happen together on the event thread, as a user's pick and OK
            // would.
            fc.setSelectedFiles(fs);
            fc.approveSelection();
        });
    }

    /** The text of the message dialog shown, which is then closed. */
    static String message() throws Exception {
        JOptionPane op = find(JOptionPane.class, x -> true);
        JDialog d = (JDialog) SwingUtilities.getWindowAncestor(op);
        // Gives "title: message". In test 1, the title starts the text, which is checked to begin
        // with "Errors in configuration: ".
        String text = d.getTitle() + ": " + op.getMessage();
        // Closing the modal dialog also lets the doClick that opened it return.
        SwingUtilities.invokeAndWait(d::dispose);
        return text;
    }

    static String status(int row) {
        return String.valueOf(Zenvavel.getInstance().getSync().getValueAt(row, GUIWorkSynchronizer.COL_INDEX_STATUS));
    }

    /**
     * The Random is seeded with the size, so a given name and size always give the same bytes.
     */
    static Path xex(String name, int size) throws Exception {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return Files.write(dir.resolve(name), b);
    }

    @Test
    @Order(1)
    void preferencesAreCheckedSavedAndUsed() throws Exception {
        click("Preferences...");
        ConfigDialog d = find(ConfigDialog.class, x -> true);
        // A Ctrl-click on the selected class clears the selection, which once threw in the listener
        JList<?> classes = find(JList.class, x -> SwingUtilities.isDescendingFrom(x, d));
        SwingUtilities.invokeAndWait(() -> classes.removeSelectionInterval(0, 0));
        // The spinner and the combo box are told apart by their default values, 75 and "44100",
        // which hold because user.home starts empty.
        JSpinner amplitude = find(JSpinner.class, x -> x.getValue().equals(75));
        JComboBox<?> rate = find(JComboBox.class, x -> "44100".equals(x.getSelectedItem()));
        // 150 fails verification, so OK must show an error and leave the dialog open.
        SwingUtilities.invokeAndWait(() -> amplitude.setValue(150));
        click("OK");
        assertTrue(message().startsWith("Errors in configuration: "));
        assertTrue(d.isShowing());
        SwingUtilities.invokeAndWait(() -> {
            // With valid values OK closes the dialog and saves them; the amplitude spinner is
            // saved as WaveOutput.pulsesAmplitude2.
            amplitude.setValue(50);
            rate.setSelectedItem("22050");
        });
        click("OK");
        waitFor(() -> !d.isShowing());
        String saved = new String(Files.readAllBytes(dir.resolve(".zenvavel/zenvavel.properties")));
        assertTrue(saved.contains("WaveOutput.samplerate=22050") && saved.contains("WaveOutput.pulsesAmplitude2=50"));
    }

    @Test
    @Order(2)
    void twoFilesGiveWavesAndTapeImages() throws Exception {
        Path a = xex("a.xex", 300);
        Path b = dir.resolve("b.cas");
        String bn = b.toString();
        // Builds b.cas outside the GUI from a.xex's instructions, so the GUI also gets a tape
        // image file as input.
        new TapeImageGenerator(new BinaryFilePlugin().convertItem(new ProjectItem(a.toString(), bn, null), 22050)
                .getInstructions(), new ProjectItem(bn, bn, null), false, false, false, 22050, false, "", true, false).run();
        // Kept to check later that making a tape image from b.cas rewrites b.cas with exactly the
        // same bytes.
        byte[] image = Files.readAllBytes(b);
        addFiles(a, b);
        click("Generate WAVE");
        // Waits for both rows to complete and for row 1's column 3 to contain "(", and only then
        // reads row 0's column 3 as mm:ss.
        waitFor(() -> Zenvavel.getInstance().getSync().getRowCount() == 2 && status(0).equals("Completed")
                && status(1).equals("Completed") && String.valueOf(Zenvavel.getInstance().getSync().getValueAt(1, 3)).contains("("));
        assertTrue(String.valueOf(Zenvavel.getInstance().getSync().getValueAt(0, 3)).matches("\\d\\d:\\d\\d"));
        // 22050 Hz comes from the preferences saved in test 1.
        assertEquals(22050f, AudioSystem.getAudioFileFormat(dir.resolve("a.wav").toFile()).getFormat().getSampleRate());
        assertTrue(Files.size(dir.resolve("b.wav")) > 0);

        click("Generate tape image");
        // The table keeps the first two rows, so the new jobs are rows 2 and 3.
        waitFor(() -> Zenvavel.getInstance().getSync().getRowCount() == 4 && status(2).equals("Completed")
                && status(3).equals("Completed"));
        // 8 + 8 + 4 × (8 + 132) = 576 bytes: 16 bytes, then four records of an 8-byte header and
        // 132 bytes for the 300-byte input.
        assertEquals(8 + 8 + 4 * (8 + 132), Files.size(dir.resolve("a.cas")));
        assertArrayEquals(image, Files.readAllBytes(b));

        click("Clear completed");
        // Clearing the finished rows lets test 3 check that no new row appears.
        waitFor(() -> Zenvavel.getInstance().getSync().getRowCount() == 0);
    }

    @Test
    @Order(3)
    void duplicateOutputsAndUnknownFilesAreReported() throws Exception {
        // a.xex is still in the list from test 2, so its output dir/a appears twice. PluginManager
        // gives no plugin class for .txt, so notes.txt has a null one.
        addFiles(dir.resolve("a.xex"), Files.write(dir.resolve("notes.txt"), new byte[1]));
        click("Generate WAVE");
        String m = message();
        assertTrue(m.contains("Duplicate output file: " + dir.resolve("a")), m);
        // Accepts both the HTML-escaped and the plain form of the quotes.
        assertTrue(m.contains("Plugin &quot;null&quot;") || m.contains("Plugin \"null\""), m);
        // After the errors no job starts, so the table stays empty.
        assertEquals(0, Zenvavel.getInstance().getSync().getRowCount());
    }

    @Test
    @Order(4)
    void stopCancelsALongBatch() throws Exception {
        // The first list found in any showing window is taken to be the file list, which is then
        // emptied.
        JList<?> items = find(JList.class, x -> true);
        SwingUtilities.invokeAndWait(() -> items.setSelectionInterval(0, 3));
        click("Remove");
        waitFor(() -> items.getModel().getSize() == 0);
        // Three 30000-byte files make a batch that is still running when Stop is pressed.
        addFiles(xex("big1.xex", 30000), xex("big2.xex", 30000), xex("big3.xex", 30000));
        click("Preview");
        waitFor(() -> Zenvavel.getInstance().getSync().getRowCount() == 3 && !status(0).startsWith("Preview"));
        click("Stop");
        // Stop must reach every row, including the two that had not started yet.
        waitFor(() -> status(0).equals("Preview cancelled") && status(1).equals("Preview cancelled")
                && status(2).equals("Preview cancelled"));
    }

    @Test
    @Order(5)
    void closingTheWindowStoresThePreferencesBounds() throws Exception {
        ZenvavelFrame f = Zenvavel.getInstance().getDlm().frmZenvavel;
        // Sends the same event the window's close button would.
        SwingUtilities.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
        File ui = dir.resolve(".zenvavel/zenvavel.ui").toFile();
        // The file can exist before it is fully written, so the test waits a further 500 ms before
        // reading it.
        waitFor(ui::exists);
        Thread.sleep(500);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ui))) {
            // The stored object is a Map keyed by class name; ConfigDialog is a key because test 1
            // opened that dialog.
            assertTrue(((Map<?, ?>) in.readObject()).containsKey(ConfigDialog.class.getName()));
        }
    }
}
