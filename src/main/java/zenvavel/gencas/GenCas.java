/*
 * The command-line start: converts one Atari file (.xex, .com, .obj or .cas) into a tape image
 * through TapeImageGenerator, or into a WAVE through the WAVE output with the saved options.
 */
package zenvavel.gencas;

import java.util.ArrayList;
import java.util.Collections;

import zenvavel.StatusDisplay;
import zenvavel.Zenvavel;
import zenvavel.ZenvavelUtils;
import zenvavel.config.Configuration;
import zenvavel.generator.TapeImageGenerator;
import zenvavel.output.WaveOutput;
import zenvavel.plugin.Plugin;
import zenvavel.plugin.PluginManager;
import zenvavel.project.ProjectItem;

/**
 * Has only static members, and the private constructor keeps it from being instantiated.
 */
public class GenCas {

    private static final String USAGE = "usage: java -cp zenvavel.jar zenvavel.gencas.GenCas [options] INPUT\n"
            + "  -w          make a WAVE (with the options saved in Preferences) instead of a tape image\n"
            + "  -o FILE     output file (default: the input file without its extension); \"\" for none\n"
            + "  -k          keep the output file's extension instead of changing it to .cas\n"
            + "  -a          append to an existing tape image\n"
            + "  -d          dry run: generate, but write nothing\n"
            + "  -p COMMAND  post-processing command run on the tape image (%OFNE% %OFN% %OD% %ODS%)\n"
            + "  -t          with no output file, write to a temporary file for the command";

    private GenCas() {
    }

    public static void main(String[] args) {
        // The code from run becomes the process status, so a script can tell done (0) from failed
        // (1) and from a wrong call (2).
        System.exit(run(args));
    }

    /**
     * @return the exit code: 0 done, 1 failed, 2 wrong call
     */
    static int run(String[] args) {
        // Flags may come in any order. The one argument not starting with "-" is the input, so
        // "a.xex b.xex" fails on b.xex as an unknown option.
        boolean wave = false, keepExtension = false, append = false, dry = false, temp = false;
        String out = null, command = "", in = null;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "-w": wave = true; break;
                    // "-o" and "-p" take the next argument. When none is left, args[++i] throws
                    // ArrayIndexOutOfBoundsException, which the catch below reports as a missing
                    // option value.
                    case "-o": out = args[++i]; break;
                    case "-k": keepExtension = true; break;
                    case "-a": append = true; break;
                    case "-d": dry = true; break;
                    case "-p": command = args[++i]; break;
                    case "-t": temp = true; break;
                    default:
                        if (args[i].startsWith("-") || in != null) {
                            throw new IllegalArgumentException("Unknown option: " + args[i]);
                        }
                        in = args[i];
                }
            }
            if (in == null) {
                throw new IllegalArgumentException("No input file");
            }
        } catch (RuntimeException e) {
            // Only the IllegalArgumentExceptions thrown above carry a message meant for the user.
            // Any other RuntimeException here comes from a missing value after -o or -p.
            System.err.println(e instanceof IllegalArgumentException ? e.getMessage() : "Missing option value");
            System.err.println(USAGE);
            return 2;
        }
        // The WAVE output registers its options before they are loaded
        WaveOutput wo = WaveOutput.getCLIInstance();
        Configuration.loadOptions(null);
        // The plugin is chosen by file type from the input name. Null means no plugin fits, and
        // run returns 1 before the file is read.
        Plugin plugin = Zenvavel.getInstance().getPluginManager().getPlugin(PluginManager.getPluginClassForFile(in));
        if (plugin == null) {
            System.err.println("Unknown file type: " + in);
            return 1;
        }
        // Without -o, the output is the input path passed through changeFileExtension with an
        // empty extension. The item records the plugin by its class name.
        ProjectItem item = new ProjectItem(in, out != null ? out : ZenvavelUtils.changeFileExtension(in, ""), plugin.getClass().getName());
        if (wave) {
            // Holds every message shown through the StatusDisplay. Any message at all counts as a
            // failure, so run returns 1 when at least one was shown.
            final ArrayList<String> errors = new ArrayList<String>();
            wo.processProjectItems(Collections.singletonList(item).iterator(), null, new StatusDisplay() {
                @Override
                public void showStackedMessages(ArrayList<String> messages) {
                    errors.addAll(messages);
                    for (String m : messages) {
                        System.err.println(m);
                    }
                }
            }, true, false, plugin);
            return errors.isEmpty() ? 0 : 1;
        }
        int[] instr;
        try {
            // Converting here, before the generator is built, lets an unreadable or empty input
            // end with 1 and a titled message.
            instr = plugin.convertItem(item, wo.getSampleRate()).getInstructions();
        } catch (Exception e) {
            System.err.println(ZenvavelUtils.getTitledExceptionTextMessage("Conversion failed for file: " + in, e));
            return 1;
        }
        // -k turns off the extension change. Post-processing is on only when -p gave a non-empty
        // command.
        TapeImageGenerator g = new TapeImageGenerator(instr, item, !keepExtension, !command.isEmpty(), dry,
                wo.getSampleRate(), temp, command, true, append);
        // run works on this thread, so its result is ready when it returns. A null error message
        // means success.
        g.run();
        return g.getErrorMessage() == null ? 0 : 1;
    }
}
