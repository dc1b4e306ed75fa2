// A small stand-in for jargs.gnu.CmdLineParser (the jargs command-line option parser), written from
// its callers: boolean and string options with short and long forms, repeated options and the
// remaining non-option arguments.
package jargs.gnu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Parses options of the forms "-h", "-hu" (several boolean options), "-o dir", "-odir",
 * "--output dir" and "--output=dir". Arguments that are not options may appear anywhere; "--"
 * ends the options.
 */
public class CmdLineParser {
    private final Map<String, Option> longOptions = new HashMap<>();
    private final Map<Character, Option> shortOptions = new HashMap<>();
    private final Map<Option, Vector<Object>> values = new HashMap<>();
    private String[] remainingArgs = new String[0];

    /**
     * An option with an optional one-character short form and a long form.
     */
    public static class Option {
        private final char shortForm;
        private final String longForm;
        private final boolean wantsValue;

        protected Option(char shortForm, String longForm, boolean wantsValue) {
            this.shortForm = shortForm;
            this.longForm = longForm;
            this.wantsValue = wantsValue;
        }

        public char shortForm() {
            return shortForm;
        }

        public String longForm() {
            return longForm;
        }

        /**
         * True for options that take a value, false for switches.
         */
        public boolean wantsValue() {
            return wantsValue;
        }
    }

    /**
     * Base class of the errors {@link #parse} reports.
     */
    public abstract static class OptionException extends Exception {
        protected OptionException(String message) {
            super(message);
        }
    }

    public static class UnknownOptionException extends OptionException {
        public UnknownOptionException(String option) {
            super("unknown option '" + option + "'");
        }
    }

    /**
     * A value is missing, or a switch was given a value.
     */
    public static class IllegalOptionValueException extends OptionException {
        public IllegalOptionValueException(Option option, String message) {
            super("option '--" + option.longForm() + "': " + message);
        }
    }

    public final Option addBooleanOption(char shortForm, String longForm) {
        return addOption(new Option(shortForm, longForm, false));
    }

    public final Option addStringOption(char shortForm, String longForm) {
        return addOption(new Option(shortForm, longForm, true));
    }

    private Option addOption(Option option) {
        longOptions.put(option.longForm(), option);
        shortOptions.put(option.shortForm(), option);
        return option;
    }

    /**
     * Parses the arguments. Values of earlier calls are discarded.
     */
    public final void parse(String[] args) throws UnknownOptionException, IllegalOptionValueException {
        values.clear();
        List<String> remaining = new ArrayList<>();
        int i = 0;
        while (i < args.length) {
            String arg = args[i++];
            if (arg.equals("--")) {
                while (i < args.length) {
                    remaining.add(args[i++]);
                }
            } else if (arg.startsWith("--")) {
                int equals = arg.indexOf('=');
                String name = equals < 0 ? arg.substring(2) : arg.substring(2, equals);
                Option option = longOptions.get(name);
                if (option == null) {
                    throw new UnknownOptionException(arg);
                }
                if (!option.wantsValue()) {
                    if (equals >= 0) {
                        throw new IllegalOptionValueException(option, "takes no value");
                    }
                    addValue(option, Boolean.TRUE);
                } else if (equals >= 0) {
                    addValue(option, arg.substring(equals + 1));
                } else {
                    if (i >= args.length) {
                        throw new IllegalOptionValueException(option, "value missing");
                    }
                    addValue(option, args[i++]);
                }
            } else if (arg.startsWith("-") && arg.length() > 1) {
                for (int j = 1; j < arg.length(); j++) {
                    Option option = shortOptions.get(arg.charAt(j));
                    if (option == null) {
                        throw new UnknownOptionException("-" + arg.charAt(j));
                    }
                    if (!option.wantsValue()) {
                        addValue(option, Boolean.TRUE);
                    } else {
                        // A value option takes the rest of this argument or the next argument.
                        if (j + 1 < arg.length()) {
                            addValue(option, arg.substring(j + 1));
                        } else if (i < args.length) {
                            addValue(option, args[i++]);
                        } else {
                            throw new IllegalOptionValueException(option, "value missing");
                        }
                        break;
                    }
                }
            } else {
                remaining.add(arg);
            }
        }
        remainingArgs = remaining.toArray(new String[0]);
    }

    private void addValue(Option option, Object value) {
        values.computeIfAbsent(option, o -> new Vector<>()).add(value);
    }

    /**
     * The first value given for the option (Boolean.TRUE for a switch), or null if it was absent.
     */
    public final Object getOptionValue(Option option) {
        Vector<Object> optionValues = values.get(option);
        return optionValues == null ? null : optionValues.get(0);
    }

    /**
     * All values given for the option in command-line order; empty if it was absent.
     */
    public final Vector<Object> getOptionValues(Option option) {
        Vector<Object> optionValues = values.get(option);
        return optionValues == null ? new Vector<>() : new Vector<>(optionValues);
    }

    /**
     * The arguments that are not options, in order.
     */
    public final String[] getRemainingArgs() {
        return remainingArgs.clone();
    }
}
