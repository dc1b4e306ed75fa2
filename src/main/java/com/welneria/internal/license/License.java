package com.welneria.internal.license;

import com.welneria.internal.license.support.ContextSupplier;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.concurrent.TimeUnit;

import org.jdom2.Element;

/**
 * The licence a program runs under: a serial key, a floating licence checked out from a server, or
 * an evaluation. The global settings hold one instance and store it with {@link #write(Element)} and
 * {@link #read(Element)}.
 * <p>
 * Every licence kind goes through a check that gives a status: a negative status refuses the
 * licence, a non-negative one accepts it (for a key or a floating licence it is the licence number,
 * for an evaluation the days left). Nothing is accepted before {@link #check()} or one of the
 * activate methods has run.
 */
public abstract class License {
    public static final int INVALID = -1;
    public static final int BAD_FORMAT = -2;
    public static final int MALFORMED = -3;
    public static final int WRONG_PRODUCT = -4;
    public static final int WRONG_VERSION = -5;
    public static final int EXPIRED = -6;
    public static final int SERVER_UNREACHABLE = -7;
    public static final int NO_FLOATING_LICENSE = -8;
    public static final int EVALUATION_EXPIRED = -9;
    public static final int NOT_LICENSED = -10;
    public static final int RESTRICTED = -12;

    public static final int EVALUATION_DAYS = 30;
    /**
     * The period of a key that does not run out.
     */
    public static final String NO_PERIOD = "0";

    private static final String ELEMENT = "license";
    private static final DateTimeFormatter PERIOD_FORMAT = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    private enum Mode {
        NONE, KEY, FLOATING, EVALUATION
    }

    private Mode mode = Mode.NONE;
    private String key;
    private String floatingServer;
    private String floatingProductId;
    private String floatingVersion;
    /**
     * The serial key the floating licence server gave; kept for this run only.
     */
    private String leaseKey;
    private long evaluationStart;
    private int status = NOT_LICENSED;

    /**
     * Parses and verifies a serial key; returns its licence number or a negative status.
     */
    protected abstract int validateKey(String key);

    public abstract String getProductCode();

    /**
     * Whether the edition of a floating licence or an evaluation may be chosen by the user; null
     * counts as no. The choice never widens the edition: only a serial key decides it.
     */
    protected abstract Boolean allowsEditionChoice();

    /**
     * Called after a licence was accepted. fromSerialKey is true for a serial key, whose edition the
     * key decides, and false for a floating licence or an evaluation, whose edition is the chosen
     * one.
     */
    protected abstract void applyEdition(boolean fromSerialKey);

    /**
     * The edition asked for when a floating licence is checked out.
     */
    protected abstract int getEditionValue();

    protected abstract ContextSupplier getContextSupplier();

    /**
     * Checks the stored licence again, as at program start. With no licence stored, the evaluation
     * starts (or goes on), so an unlicensed program runs as an evaluation until it ends.
     */
    public int check() {
        switch (mode) {
            case KEY:
                status = validateKey(key);
                if (status >= 0) {
                    applyEditionChoice(true);
                }
                break;
            case FLOATING:
                status = checkOutFloating();
                break;
            default:
                return startEvaluation();
        }
        return status;
    }

    /**
     * Activates a serial key. A refused key changes nothing: the previous licence stays in force.
     */
    public int activateKey(String serial) {
        int result = validateKey(serial);
        if (result < 0) {
            restoreEdition();
            return result;
        }
        key = serial.trim();
        mode = Mode.KEY;
        status = result;
        applyEditionChoice(true);
        return result;
    }

    /**
     * Records the floating licence server that {@link #activateFloating()} checks out from.
     */
    public void setFloatingServer(String server, String productId, String majorVersion) {
        floatingServer = server;
        floatingProductId = productId;
        floatingVersion = majorVersion;
    }

    /**
     * Checks a licence out from the recorded floating licence server. A refusal leaves the previous
     * licence in force.
     */
    public int activateFloating() {
        int result = checkOutFloating();
        if (result < 0) {
            restoreEdition();
            return result;
        }
        mode = Mode.FLOATING;
        status = result;
        return result;
    }

    /**
     * Starts the evaluation, or goes on with the one started before: the start date is kept, so
     * starting again does not lengthen it.
     */
    public int startEvaluation() {
        if (evaluationStart == 0) {
            evaluationStart = System.currentTimeMillis();
        }
        int result = evaluate();
        if (result >= 0) {
            mode = Mode.EVALUATION;
            status = result;
        } else if (mode == Mode.EVALUATION || mode == Mode.NONE) {
            status = result;
        } else {
            restoreEdition();
        }
        return result;
    }

    public boolean isValid() {
        return status >= 0;
    }

    public int getStatus() {
        return status;
    }

    public boolean isEvaluation() {
        return mode == Mode.EVALUATION;
    }

    public boolean isFloating() {
        return mode == Mode.FLOATING;
    }

    /**
     * The stored serial key, null if none was activated.
     */
    public String getKey() {
        return key;
    }

    public String getFloatingServer() {
        return floatingServer;
    }

    /**
     * A line describing the licence in force.
     */
    public String getDescription() {
        if (!isValid()) {
            return getStatusMessage(status);
        }
        switch (mode) {
            case KEY:
                return "Licensed (" + getProductCode() + "), licence " + status;
            case FLOATING:
                return "Floating licence (" + getProductCode() + ") from " + floatingServer;
            default:
                return "Evaluation (" + getProductCode() + "), " + status + (status == 1 ? " day" : " days") + " left";
        }
    }

    public static String getStatusMessage(int status) {
        switch (status) {
            case INVALID:
                return "The serial key is not valid.";
            case BAD_FORMAT:
                return "The serial key contains a group that is not in the expected form.";
            case MALFORMED:
                return "This is not a serial key. A serial key has four groups separated by \"-\".";
            case WRONG_PRODUCT:
                return "The serial key is for another product.";
            case WRONG_VERSION:
                return "The serial key is for another major version.";
            case EXPIRED:
                return "The serial key has expired.";
            case SERVER_UNREACHABLE:
                return "The floating licence server cannot be reached.";
            case NO_FLOATING_LICENSE:
                return "The floating licence server has no licence to give.";
            case EVALUATION_EXPIRED:
                return "The evaluation period has ended.";
            case NOT_LICENSED:
                return "No licence has been entered.";
            case RESTRICTED:
                return "This kind of serial key cannot be used in restricted mode.";
            default:
                return status < 0 ? "The licence was refused (" + status + ")." : "The licence is valid.";
        }
    }

    /**
     * The last day of a period given as yyyyMMdd, null if it is no such date.
     */
    public static LocalDate parsePeriod(String period) {
        if (period == null || period.length() != 8) {
            return null;
        }
        try {
            return LocalDate.parse(period, PERIOD_FORMAT);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Writes the licence as a "license" child of the settings element.
     */
    public void write(Element parent) {
        Element element = new Element(ELEMENT);
        element.setAttribute("mode", mode.name());
        setAttribute(element, "key", key);
        setAttribute(element, "floatingServer", floatingServer);
        setAttribute(element, "floatingProductId", floatingProductId);
        setAttribute(element, "floatingVersion", floatingVersion);
        if (evaluationStart != 0) {
            element.setAttribute("evaluationStart", String.valueOf(evaluationStart));
        }
        parent.addContent(element);
    }

    /**
     * Reads what {@link #write(Element)} wrote. The licence is not accepted until it is checked.
     */
    public void read(Element parent) {
        Element element = parent.getChild(ELEMENT);
        if (element == null) {
            return;
        }
        try {
            mode = Mode.valueOf(element.getAttributeValue("mode", Mode.NONE.name()));
        } catch (IllegalArgumentException e) {
            mode = Mode.NONE;
        }
        key = element.getAttributeValue("key");
        floatingServer = element.getAttributeValue("floatingServer");
        floatingProductId = element.getAttributeValue("floatingProductId");
        floatingVersion = element.getAttributeValue("floatingVersion");
        try {
            evaluationStart = Long.parseLong(element.getAttributeValue("evaluationStart", "0"));
        } catch (NumberFormatException e) {
            // an unreadable start ends the evaluation rather than starting a new one
            evaluationStart = Long.MAX_VALUE;
        }
        if ((mode == Mode.KEY && key == null) || (mode == Mode.FLOATING && floatingServer == null)) {
            mode = Mode.NONE;
        }
        // a stored evaluation without its start has ended; only settings with no licence start one
        if (evaluationStart == 0 && (mode == Mode.EVALUATION || mode == Mode.NONE)) {
            evaluationStart = Long.MAX_VALUE;
        }
        status = NOT_LICENSED;
    }

    private static void setAttribute(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    private int evaluate() {
        long now = System.currentTimeMillis();
        // a start in the future means the clock or the stored start was changed
        if (evaluationStart > now) {
            return EVALUATION_EXPIRED;
        }
        long daysLeft = EVALUATION_DAYS - TimeUnit.MILLISECONDS.toDays(now - evaluationStart);
        if (daysLeft <= 0) {
            return EVALUATION_EXPIRED;
        }
        applyEditionChoice(false);
        return (int) daysLeft;
    }

    private int checkOutFloating() {
        if (floatingServer == null || floatingServer.isEmpty()) {
            return SERVER_UNREACHABLE;
        }
        String serial;
        try {
            serial = FloatingLicenseClient.checkOut(floatingServer, floatingProductId, floatingVersion, getEditionValue(), getContextSupplier().getContext());
        } catch (IOException e) {
            return SERVER_UNREACHABLE;
        }
        if (serial == null) {
            return NO_FLOATING_LICENSE;
        }
        // the server's answer is a serial key and must pass the same check as one typed in
        int result = validateKey(serial);
        if (result < 0) {
            FloatingLicenseClient.releaseAll();
            return result;
        }
        leaseKey = serial;
        applyEditionChoice(false);
        return result;
    }

    /**
     * Only a serial key that verified decides the edition; a floating licence or an evaluation never
     * widens it.
     */
    private void applyEditionChoice(boolean fromSerialKey) {
        applyEdition(fromSerialKey);
    }

    /**
     * A refused key or lease may have changed the edition while it was checked; this puts back the
     * edition of the licence in force.
     */
    private void restoreEdition() {
        if (mode == Mode.KEY && status >= 0) {
            validateKey(key);
            applyEditionChoice(true);
        } else if (mode == Mode.FLOATING && status >= 0) {
            validateKey(leaseKey);
            applyEditionChoice(false);
        } else {
            applyEditionChoice(false);
        }
    }
}
